package com.zennedex.app

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: plays Android's part for the app under Robolectric, the host here. Run by
 * `mvn test -Dtest=AppHost [-Dapp.name=NAME] [-Dapp.seconds=N]`; the plain test command skips it.
 * It launches LoginActivity, types app.name and presses Start when given, launches each activity
 * that an activity starts, and keeps the main looper running in step with the clock.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        var activity: Activity = open(LoginActivity::class.java.name, null)
        System.getProperty("app.name")?.let { name ->
            activity.findViewById<EditText>(R.id.channelNameInput)?.setText(name)
            activity.findViewById<Button>(R.id.startButton)?.performClick()
        }
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var toasts = 0
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("app.seconds") ?: "60").toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            application.nextStartedActivity?.let { activity = open(it.component!!.className, it) }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("Toast: " + ShadowToast.getTextOfLatestToast())
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(className: String, intent: android.content.Intent?): Activity {
        println("Opened $className")
        return Robolectric.buildActivity(Class.forName(className) as Class<Activity>, intent).setup().get()
    }
}
