/*
 * Robolectric tests of video search. search types a query into the SearchView and submits it, and
 * results waits until the list holds a SearchAdapter with two rows. The tests then tap rows and
 * check the intent that opens VideoDetailActivity. A query with no match must show the no-record
 * panel instead.
 */
package com.gardaria.duastatus

import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gardaria.duastatus.activity.SearchVideoActivity
import com.gardaria.duastatus.activity.VideoDetailActivity
import com.gardaria.duastatus.adapter.SearchAdapter
import com.gardaria.duastatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Before
    fun setUp() = freshApp()

    private fun search(q: String): SearchVideoActivity {
        val activity = Robolectric.buildActivity(SearchVideoActivity::class.java).setup().get()
        // The second argument submits the query, which starts the search.
        activity.findViewById<SearchView>(R.id.searchView).setQuery(q, true)
        return activity
    }

    private fun results(q: String): Pair<SearchVideoActivity, RecyclerView> {
        val activity = search(q)
        val list = activity.findViewById<RecyclerView>(R.id.listLatest)
        waitUntil { list.adapter is SearchAdapter && list.adapter!!.itemCount == 2 }
        return activity to list
    }

    @Test
    fun resultTapOpensVideoDetail() {
        val (activity, list) = results("Evening")
        val first = rowOf(list, 0)
        assertEquals("Evening Dua", first.findViewById<TextView>(R.id.lblTitle).text.toString())
        first.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(VideoDetailActivity::class.java.name, next.component!!.className)
        // A result passes its link, name and id to the detail screen as VideoLink, VideoName and
        // videoId.
        assertEquals(System.getenv("DUA_BASE_URL") + "media/video2.mp4", next.getStringExtra("VideoLink"))
        assertEquals("Evening Dua", next.getStringExtra("VideoName"))
        assertEquals("113", next.getStringExtra("videoId"))
    }

    @Test
    fun everySecondTapGoesThroughAnAdAndStillOpens() {
        val (activity, list) = results("Evening")
        rowOf(list, 0).performClick()
        // The counter alternates, 2 after the first tap and 1 after the second; the second tap
        // still opens the detail screen, here for the result with id 102.
        assertEquals(2, AppConfig.clickCount)
        // Pops the first tap's intent so the next check reads the second tap's.
        shadowOf(activity).nextStartedActivity
        rowOf(list, 1).performClick()
        assertEquals(1, AppConfig.clickCount)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(VideoDetailActivity::class.java.name, next.component!!.className)
        assertEquals("102", next.getStringExtra("videoId"))
    }

    @Test
    fun nothingFoundShowsTheNoRecordPanel() {
        val activity = search("zzzz")
        val noRecord = activity.findViewById<View>(R.id.layoutNorecord)
        waitUntil { noRecord.visibility == View.VISIBLE }
        // The activity's own list must be empty too, not just hidden.
        assertEquals(0, activity.videoItems.size)
    }
}
