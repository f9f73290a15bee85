/*
 * Launches ModernMainActivity with a given name and AUTO_START off, then drives it through its
 * on-screen text the way a user would. The streaming tests check the URL shown in the status text
 * for RTMP and SRT. The settings tests open the panel, type a name and wait until Save is
 * re-enabled, which marks that the name check has finished. They then compare the stored name, the
 * dashboard registration and whether the panel is still shown, for a free name, a name in use and
 * an unreachable service.
 */
package com.zennedex.app

import android.content.Context
import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModernMainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<ModernMainActivity>
    private var service: FakeCameraService? = null

    @After
    fun tearDown() {
        // Driving the activity to destroyed runs onDestroy, which stops the remote control server
        // and the WebSocket client before the next test launches another activity.
        controller.pause().stop().destroy()
        service?.server?.shutdown()
    }

    private fun launch(name: String): ModernMainActivity {
        val intent = Intent(context, ModernMainActivity::class.java).putExtra("CHANNEL_NAME", name).putExtra("AUTO_START", false)
        controller = Robolectric.buildActivity(ModernMainActivity::class.java, intent).setup()
        return controller.get()
    }

    /**
     * Finds the view by its shown text anywhere in the window; !! makes a missing label fail the
     * test.
     */
    private fun ModernMainActivity.press(text: String) = viewWithText(window.decorView, text)!!.performClick()

    /**
     * isShown is false when the view or any ancestor is hidden, so this also checks the settings
     * panel and live badge visibility.
     */
    private fun ModernMainActivity.shows(text: String) = viewWithText(window.decorView, text)?.isShown == true

    @Test
    fun startAndStopOnScreenStreamToTheNamesRtmpUrl() {
        val activity = launch("canal3")
        activity.press("Iniciar transmisión")

        assertTrue(activity.isStreaming)
        assertTrue(activity.shows("Transmitiendo a rtmp://stream.example:1935/live/canal3"))
        assertTrue(activity.shows("EN VIVO"))

        activity.press("Detener transmisión")
        assertFalse(activity.isStreaming)
        assertTrue(activity.shows("Listo para transmitir"))
    }

    @Test
    fun srtStreamsToThePortOfTheChannelNumber() {
        // Set before launch because the camera class is chosen from the protocol in onCreate.
        SettingsManager(context).protocol = "SRT"
        val activity = launch("canal7")
        activity.press("Iniciar transmisión")

        // For "canal7" the shown SRT address uses port 9007.
        assertTrue(activity.shows("Transmitiendo a srt://stream.example:9007?mode=caller&latency=1000"))
    }

    private fun ModernMainActivity.saveName(name: String) {
        press("Ajustes")
        streamKeyEdit.setText(name)
        val save = viewWithText(window.decorView, "Guardar y Cerrar")!!
        save.performClick()
        // Save is disabled while the name is being checked, so waiting for it to be enabled waits
        // for the callback.
        idleUntil { save.isEnabled }
    }

    /**
     * Reads the raw preference and SettingsManager separately, since saving writes to both.
     */
    private fun savedNames() = listOf(
        context.getSharedPreferences("CameraSettings", Context.MODE_PRIVATE).getString("camera_name", null),
        SettingsManager(context).cameraName
    )

    @Test
    fun settingsPanelSavesAFreeNameAndRegistersUnderIt() {
        service = FakeCameraService()
        val activity = launch("canal3")
        // The first registration uses the launch name, before any change.
        assertEquals("canal3", service!!.next("register").getString("camera_name"))

        // Spaces and capitals are entered on purpose; the saved value must be "canal8".
        activity.saveName(" Canal8 ")

        assertEquals(listOf("canal8", "canal8"), savedNames())
        assertEquals("canal8", service!!.next("register").getString("camera_name"))
        // A successful save closes the panel.
        assertFalse(activity.streamKeyEdit.isShown)
    }

    @Test
    fun settingsPanelRefusesANameInUse() {
        service = FakeCameraService().apply { inUse += "canal9" }
        val activity = launch("canal3")
        activity.saveName("canal9")

        assertEquals("⚠️ El nombre 'canal9' ya está en uso. Por favor elija otro nombre.", ShadowToast.getTextOfLatestToast())
        // After a refusal the panel stays open and the old name is kept.
        assertTrue(activity.streamKeyEdit.isShown)
        assertEquals("canal3", SettingsManager(context).cameraName)
    }

    @Test
    fun settingsPanelSavesWithAWarningWhenNoServiceAnswers() {
        // No service on 8082 here, so the check fails to connect.
        val activity = launch("canal3")
        activity.saveName("canal4")

        assertEquals("Advertencia: No se pudo verificar (sin conexión). Guardando de todas formas...", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("canal4", "canal4"), savedNames())
        // The title text view shows the new name.
        assertNotNull(viewWithText(activity.window.decorView, "canal4"))
    }
}
