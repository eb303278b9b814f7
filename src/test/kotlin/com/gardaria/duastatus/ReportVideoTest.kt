/*
 * Robolectric tests of reporting a video. openReport starts VideoDetailActivity with an id, name
 * and link, then picks the report menu item. It checks that ReportVideoActivity is started with
 * the same videoId and builds that screen from the intent. Each test then chooses a reason, types
 * or skips a description, and presses txtRetry, which acts as the send button.
 */
package com.gardaria.duastatus

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import com.gardaria.duastatus.activity.ReportVideoActivity
import com.gardaria.duastatus.activity.VideoDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReportVideoTest {
    @Before
    fun setUp() = freshApp()

    private fun openReport(): ReportVideoActivity {
        val detailIntent = Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity::class.java)
            .putExtra("videoId", "113").putExtra("VideoName", "Evening Dua")
            .putExtra("VideoLink", System.getenv("DUA_BASE_URL") + "media/video2.mp4")
        val detail = Robolectric.buildActivity(VideoDetailActivity::class.java, detailIntent).setup().get()
        shadowOf(detail).clickMenuItem(R.id.reporvideo)
        val next = shadowOf(detail).nextStartedActivity
        assertEquals(ReportVideoActivity::class.java.name, next.component!!.className)
        assertEquals("113", next.getStringExtra("videoId"))
        return Robolectric.buildActivity(ReportVideoActivity::class.java, next).setup().get()
    }

    @Test
    fun reportIsSentAndTheDescriptionCleared() {
        val report = openReport()
        report.findViewById<RadioButton>(R.id.rButton2).performClick()
        val desc = report.findViewById<EditText>(R.id.txtDesc)
        desc.setText("Not a dua")
        // Success is seen only through the toast and the cleared description field.
        report.findViewById<View>(R.id.txtRetry).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Video Reported." }
        assertEquals("", desc.text.toString())
    }

    @Test
    fun emptyDescriptionIsRefusedAndNothingSent() {
        val report = openReport()
        report.findViewById<RadioButton>(R.id.rButton1).performClick()
        report.findViewById<View>(R.id.txtRetry).performClick()
        // An empty description is rejected at once with the enter_desc text.
        assertEquals(report.getString(R.string.enter_desc), ShadowToast.getTextOfLatestToast())
        // Robolectric's main looper does not run by itself, so after the wait it is idled for a
        // second to deliver any answer that did arrive.
        Thread.sleep(500) // room for an answer, were anything sent
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Still only one toast and no dialog at all means nothing was sent.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(null, ShadowDialog.getLatestDialog())
    }
}
