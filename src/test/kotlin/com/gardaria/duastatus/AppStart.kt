package com.gardaria.duastatus

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.gardaria.duastatus.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The start driver (README): Robolectric plays the device. It launches SplashActivity, lets the
 * app's own code run to the screen that it opens, and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // The device's user grants what the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        // This loop has no time limit, so the run hangs if the splash never starts another screen.
        while (next == null) {
            Thread.sleep(10)
            // The sleep gives real background threads time to answer. idleFor advances the main
            // looper's clock so delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            next = shadowOf(splash).nextStartedActivity
        }
        // The activity is built with the intent the splash sent, so its extras reach the next
        // screen.
        val home = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
        println("Screen: ${home.javaClass.simpleName}")
        printViews(home.window.decorView)
        // Only the most recent dialog is printed.
        ShadowDialog.getLatestDialog()?.let { println("Dialog:"); printViews(it.window!!.decorView) }
    }

    /**
     * Only TextViews that are actually shown are printed.
     */
    private fun printViews(root: View) =
        viewsOf(root, TextView::class.java).filter(View::isShown).forEach { println("  [${(it as TextView).text}]") }
}
