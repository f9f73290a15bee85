package com.zennedex.app

import android.content.Intent
import java.util.concurrent.FutureTask
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteControlServerTest {
    private val intent = Intent(RuntimeEnvironment.getApplication(), ModernMainActivity::class.java).putExtra("CHANNEL_NAME", "canal3")
    /**
     * JUnit creates a new instance per test, so each test gets a fresh activity and server from
     * these initializers.
     */
    private val controller = Robolectric.buildActivity(ModernMainActivity::class.java, intent).setup()
    private val activity = controller.get()
    private val http = OkHttpClient()

    @After
    fun tearDown() {
        // Destroying the activity stops its server and frees port 8081 for the next test.
        controller.pause().stop().destroy()
    }

    /** Sends the request from another thread and runs the main looper, where the server waits, until it is answered. */
    private fun call(path: String, form: String? = null): Pair<Int, JSONObject> {
        val request = Request.Builder().url("http://127.0.0.1:8081$path")
        form?.let { request.post(it.toRequestBody("application/x-www-form-urlencoded".toMediaType())) }
        // Every reply, error codes included, is parsed as JSON, so the server must answer with a
        // JSON body.
        val answer = FutureTask { http.newCall(request.build()).execute().use { it.code to JSONObject(it.body!!.string()) } }
        Thread(answer).start()
        // A blocking call on this thread would never be answered, because the looper only advances
        // inside idleUntil.
        idleUntil { answer.isDone }
        return answer.get()
    }

    @Test
    fun statusAndControlsReachTheActivity() {
        val (code, status) = call("/status")
        assertEquals(200, code)
        assertEquals("canal3", status.getString("camera_name"))
        assertFalse(status.getBoolean("streaming"))

        call("/control/stream", "action=start")
        assertTrue(activity.isStreaming)
        assertTrue(call("/status").second.getBoolean("streaming"))

        call("/control/zoom", "level=40")
        assertEquals(40, activity.currentZoom)
        // Toggles from off, so the status below must show the flashlight on.
        call("/control/flashlight", "action=toggle")
        call("/control/microphone", "action=mute")
        call("/control/brightness", "action=off")
        // Switches from the default back lens, so the status below reports the front camera.
        call("/control/camera", "from=test")
        val after = call("/status").second
        assertEquals(40, after.getInt("zoom"))
        assertTrue(after.getBoolean("flashlight"))
        assertFalse(after.getBoolean("microphone"))
        assertFalse(after.getBoolean("brightness_on"))
        assertTrue(after.getBoolean("front_camera"))
    }

    @Test
    fun badRequestsAreRefused() {
        // A level above 100 is refused, even though setZoom would clamp it.
        assertEquals(400, call("/control/zoom", "level=150").first)
        assertEquals(400, call("/control/zoom", "level=high").first)
        // An empty form has no action and is refused.
        assertEquals(400, call("/control/stream", "").first)
        assertEquals(404, call("/control/nothing", "action=start").first)
        // Without a form the request is a GET, and a control path answers 404 to it.
        assertEquals(404, call("/control/stream").first)
        // None of the refused requests changed the zoom.
        assertEquals(0, activity.currentZoom)
    }
}
