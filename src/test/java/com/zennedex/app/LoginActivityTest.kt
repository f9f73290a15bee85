/*
 * Checks LoginActivity's name flow against FakeCameraService on port 8082: a free name is
 * lowercased, saved and handed to ModernMainActivity; a name in use is refused with a toast, and
 * an unreachable service gives a warning but still goes on. Each test builds a fresh activity and
 * presses Start, then runs the main looper with idleUntil until the result shows. An empty name is
 * rejected before any request, and a saved name skips the screen entirely.
 */
package com.zennedex.app

import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private var service: FakeCameraService? = null

    @After
    fun tearDown() {
        // Frees port 8082 for the next test; service stays null in tests that want no service to
        // answer.
        service?.server?.shutdown()
    }

    private fun pressStart(name: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.channelNameInput)!!.setText(name)
        activity.findViewById<Button>(R.id.startButton)!!.performClick()
        return activity
    }

    private fun savedName() = context.getSharedPreferences("CameraSettings", Context.MODE_PRIVATE).getString("camera_name", null)

    @Test
    fun freeNameIsSavedAndOpensTheMainScreen() {
        service = FakeCameraService()
        val activity = pressStart("Canal5")
        idleUntil { activity.isFinishing }

        // The typed "Canal5" reaches the service lowercased in the status path.
        assertEquals("/api/camera/canal5/status", service!!.server.takeRequest().path)
        assertEquals("canal5", savedName())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ModernMainActivity::class.java.name, intent.component!!.className)
        assertEquals("canal5", intent.getStringExtra("CHANNEL_NAME"))
        // The default passed is true, so the test fails if the extra is missing and not only when
        // it is true.
        assertFalse(intent.getBooleanExtra("AUTO_START", true))
    }

    @Test
    fun nameInUseIsRefused() {
        service = FakeCameraService().apply { inUse += "canal5" }
        val activity = pressStart("canal5")
        idleUntil { ShadowToast.shownToastCount() > 0 }

        assertEquals("⚠️ El nombre 'canal5' ya está en uso. Por favor elija otro nombre.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertNull(savedName())
    }

    @Test
    fun noAnswerWarnsAndGoesOn() {
        // No FakeCameraService is started, so the status request cannot connect.
        val activity = pressStart("canal5")
        idleUntil { activity.isFinishing }

        assertEquals("Advertencia: No se pudo verificar el nombre (sin conexión)", ShadowToast.getTextOfLatestToast())
        assertEquals("canal5", shadowOf(activity).nextStartedActivity.getStringExtra("CHANNEL_NAME"))
    }

    @Test
    fun emptyNameAsksForOneWithoutAsking() {
        service = FakeCameraService()
        val activity = pressStart("  ")

        assertEquals("Por favor ingrese un nombre", ShadowToast.getTextOfLatestToast())
        // Shows that the blank check runs before any request; the toast appears without running
        // the looper.
        assertEquals(0, service!!.server.requestCount)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun savedNameSkipsTheLoginScreen() {
        // Written before the activity is built, so it finishes in onCreate with no button press.
        context.getSharedPreferences("CameraSettings", Context.MODE_PRIVATE).edit().putString("camera_name", "canal2").apply()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        assertTrue(activity.isFinishing)
        assertEquals("canal2", shadowOf(activity).nextStartedActivity.getStringExtra("CHANNEL_NAME"))
    }
}
