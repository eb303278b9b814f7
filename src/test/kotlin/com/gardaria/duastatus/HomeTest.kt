/*
 * Robolectric tests of the home screen and the exit screen it leads to. They cover the first-run
 * and rating dialogs across repeated launches, the buttons that start the other screens, and the
 * list of other apps read from the backend into AppConfig.appList. Each launchHome builds a fresh
 * HomeActivity after clearing Robolectric's dialog record, so dialogTitles reports only the
 * dialogs of the newest launch. nextStarted pops the latest started intent, so each check sees
 * only the intent of the action just before it.
 */
package com.gardaria.duastatus

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.gardaria.duastatus.activity.ExitActivity
import com.gardaria.duastatus.activity.HomeActivity
import com.gardaria.duastatus.activity.ImageStatusActivity
import com.gardaria.duastatus.activity.TextStatusActivity
import com.gardaria.duastatus.activity.VideoStatusActivity
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun setUp() = freshApp()

    private fun launchHome(): HomeActivity {
        ShadowDialog.reset()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun pressPositive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A dialog's title is taken as the text of its first TextView, and only dialogs still showing
     * count.
     */
    private fun dialogTitles(): List<String> = ShadowDialog.getShownDialogs().filter(Dialog::isShowing)
        .map { (viewsOf(it.window!!.decorView, TextView::class.java).first() as TextView).text.toString() }

    private fun nextStarted(activity: android.app.Activity): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun disclaimerShowsUntilItsOkIsPressed() {
        launchHome()
        assertEquals(listOf("Disclaimer"), dialogTitles())
        // After OK the next launch shows no dialog, so the choice outlives the activity.
        pressPositive()
        launchHome()
        assertEquals(emptyList<String>(), dialogTitles())
    }

    @Test
    fun rateDialogShowsOnEveryThirdLaunchUntilRated() {
        val prefs = PrefsManager.getOrCreate(org.robolectric.RuntimeEnvironment.getApplication())
        // Presets firstKey to 1; the checks below then expect no disclaimer on any checked launch,
        // only the rating dialog.
        prefs.putInt(PrefsManager.firstKey, 1)
        // Only the second launch's dialogs are checked, since each launch clears the record.
        launchHome(); launchHome()
        assertEquals(emptyList<String>(), dialogTitles())
        val third = launchHome()
        assertEquals(listOf("Rate App"), dialogTitles())
        pressPositive()
        assertEquals("market://details?id=com.gardaria.duastatus", nextStarted(third)!!.data.toString())
        // After rating, none of three more launches may show the dialog again; only the last one
        // is checked, and it falls where a third-launch rule would fire.
        repeat(3) { launchHome() }
        assertEquals(emptyList<String>(), dialogTitles())
    }

    @Test
    fun buttonsOpenTheirScreensAndBackOpensExit() {
        val home = launchHome()
        val screens = mapOf(R.id.btnVideo to VideoStatusActivity::class.java, R.id.btnImage to ImageStatusActivity::class.java,
            R.id.btnText to TextStatusActivity::class.java)
        for ((button, screen) in screens) {
            home.findViewById<View>(button).performClick()
            assertEquals(screen.name, nextStarted(home)!!.component!!.className)
        }
        home.onBackPressed()
        assertEquals(ExitActivity::class.java.name, nextStarted(home)!!.component!!.className)
        home.findViewById<View>(R.id.btnShare).performClick()
        // The share button starts a chooser; the actual share intent is inside its EXTRA_INTENT.
        val share = nextStarted(home)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=com.gardaria.duastatus"))
    }

    @Test
    fun otherAppsFromTheBackendShowOnTheExitScreenAndOpenTheStore() {
        launchHome()
        // Waits for the backend answer requested by the home launch to fill appList with three
        // apps.
        waitUntil { AppConfig.appList.size == 3 }
        val exit = Robolectric.buildActivity(ExitActivity::class.java).setup().get()
        val list = exit.findViewById<RecyclerView>(R.id.listAdv)
        assertEquals(3, list.adapter!!.itemCount)
        val first = rowOf(list, 0)
        assertEquals(AppConfig.appList[0]["name"], first.findViewById<TextView>(R.id.lblName).text.toString())
        first.performClick()
        assertEquals("market://details?id=" + AppConfig.appList[0]["store_link"], nextStarted(exit)!!.data.toString())
        // Without an app for the store link the tap tells so instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        first.performClick()
        assertEquals("No app can open the store link.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exitScreenRatesExitsOrGoesBackHome() {
        val exit = Robolectric.buildActivity(ExitActivity::class.java).setup().get()
        exit.findViewById<View>(R.id.lblRate).performClick()
        assertEquals("market://details?id=com.gardaria.duastatus", nextStarted(exit)!!.data.toString())
        exit.findViewById<View>(R.id.lblCancel).performClick()
        assertEquals(HomeActivity::class.java.name, nextStarted(exit)!!.component!!.className)
        // Cancel returns to home and finishes the exit screen; a second instance is used for Exit
        // because the first one is already finishing.
        assertTrue(exit.isFinishing)
        val other = Robolectric.buildActivity(ExitActivity::class.java).setup().get()
        assertFalse(other.isFinishing)
        other.findViewById<View>(R.id.lblExit).performClick()
        assertTrue(other.isFinishing)
        assertNull(nextStarted(other))
    }
}
