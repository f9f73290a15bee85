/*
 * Drives ModernMainActivity under Robolectric against a FakeCameraService and checks the JSON
 * messages the activity sends over the socket. The activity is launched with the channel name
 * "canal3". Each test takes messages of a given type through service.next, then sends command,
 * audio or close frames through service.socket and waits with idleUntil for the activity's state
 * to change. The activity is built in field initializers, so it is set up before each test body
 * runs. tearDown destroys it before shutting the server down.
 */
package com.zennedex.app

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import java.time.Duration
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class WebSocketCommandClientTest {
    private val service = FakeCameraService()
    /**
     * The CHANNEL_NAME extra is what register and status_update report back as camera_name, as the
     * tests assert.
     */
    private val intent = Intent(RuntimeEnvironment.getApplication(), ModernMainActivity::class.java).putExtra("CHANNEL_NAME", "canal3")
    private val controller = Robolectric.buildActivity(ModernMainActivity::class.java, intent).setup()
    private val activity = controller.get()

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        service.server.shutdown()
    }

    /**
     * Builds a command frame whose command_id is "c-" plus the action, so a test can match each
     * command_response to its command. params must already be JSON text, because it is spliced in
     * unquoted.
     */
    private fun command(action: String, params: String) =
        service.socket!!.send("""{"type":"command","action":"$action","params":$params,"command_id":"c-$action"}""")

    @Test
    fun registersReportsAndHeartbeats() {
        val register = service.next("register")
        assertEquals("canal3", register.getString("camera_name"))
        val status = service.next("status_update")
        assertEquals(listOf("canal3", "360p", 1000000, 30), listOf("camera_name", "resolution", "bitrate", "fps").map { status.get(it) })

        // A level of 45 on a scale of 50 is expected to arrive as battery_level 90 (45 * 100 /
        // 50), so the heartbeat reports a percentage rather than the raw level.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        // Advancing the main looper by 30 seconds of virtual time lets the periodic heartbeat fire
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(90, service.next("heartbeat").getInt("battery_level"))
    }

    @Test
    fun commandsChangeTheActivityAndAreAnswered() {
        service.next("status_update")
        command("set_zoom", """{"level":40}""")
        val response = service.next("command_response")
        assertEquals("c-set_zoom", response.getString("command_id"))
        assertTrue(response.getBoolean("success"))
        // The test waits for currentZoom to reach 40 before reading the next status_update, which
        // should then report zoom 40.
        idleUntil { activity.currentZoom == 40 }
        assertEquals(40, service.next("status_update").getInt("zoom"))
        // An unknown action is still answered, but with success false.
        command("warp", "{}")
        assertFalse(service.next("command_response").getBoolean("success"))

        command("set_resolution", """{"resolution":"720p"}""")
        command("set_bitrate", """{"bitrate":4000000}""")
        command("set_fps", """{"fps":25}""")
        command("start_stream", "{}")
        command("lock_controls", "{}")
        idleUntil { activity.areControlsLocked }
        // fps stays 30 even though 25 was sent, while 720p, the new bitrate and start_stream all
        // take effect.
        assertEquals(listOf("720p", 4000000, 30, true), listOf(activity.resolution, activity.bitrate, activity.fps, activity.isStreaming))
    }

    @Test
    fun audioReturnPlaysBase64AndBinaryAudio() {
        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
        service.next("status_update")
        service.socket!!.send("""{"type":"audio_return_enabled"}""")
        idleUntil { activity.isAudioReturnEnabled() }

        service.socket!!.send("""{"type":"audio_return_data","audio_base64":"AAEAAQ=="}""")
        // The AudioTrack listener counts the bytes written. played must reach 4 after the base64
        // message and 10 after the 6-byte binary frame, which shows both paths reach the track.
        idleUntil { played == 4 }
        service.socket!!.send(ByteArray(6).toByteString())
        idleUntil { played == 10 }

        service.socket!!.send("""{"type":"audio_return_disabled"}""")
        idleUntil { !activity.isAudioReturnEnabled() }
    }

    @Test
    fun reconnectsWhenTheServerClosesTheSocket() {
        service.next("status_update")
        // The server side closes with code 1001. The client is expected to reconnect on its own
        // and send register and status_update again.
        service.socket!!.close(1001, "restart")
        assertEquals("canal3", service.next("register").getString("camera_name"))
        assertEquals("canal3", service.next("status_update").getString("camera_name"))
    }
}
