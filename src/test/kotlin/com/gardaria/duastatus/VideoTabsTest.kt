package com.gardaria.duastatus

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gardaria.duastatus.activity.VideoDetailActivity
import com.gardaria.duastatus.activity.VideoStatusActivity
import com.gardaria.duastatus.fragments.DownloadFragment
import com.gardaria.duastatus.fragments.LatestVideoFragment
import com.gardaria.duastatus.fragments.PopularFragment
import com.gardaria.duastatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Taps tab [i] of VideoStatusActivity's bottom navigation bar. */
internal fun tapTab(a: Activity, i: Int) {
    viewsOf(a.findViewById(R.id.bottom_navigation_bar), Class.forName("com.ashokvarma.bottomnavigation.BottomNavigationTab"))[i].performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class VideoTabsTest {
    private val base = System.getenv("DUA_BASE_URL")
    private val page1Latest = listOf("Morning Dua", "Evening Dua", "Dua for Parents", "Travel Dua", "Dua Before Sleep",
        "Dua After Eating", null, "Dua for Forgiveness", "Dua for Rain", "Dua Entering Home", "Dua Leaving Home")
    private val page1Popular = listOf("Dua for Parents", "Dua for Forgiveness", "Dua for Patience", "Dua for Knowledge",
        "Morning Dua", "Morning Remembrance", null, "Evening Dua", "Dua Entering Home", "Evening Remembrance", "Dua Before Sleep")

    @Before
    fun setUp() = freshApp()

    private fun open() = Robolectric.buildActivity(VideoStatusActivity::class.java).setup().get()
    private fun shown(a: VideoStatusActivity) = a.supportFragmentManager.findFragmentById(R.id.MainFrame)

    /** The title that cell [p] shows, bound through the app's adapter (null for an ad slot). */
    private fun title(list: RecyclerView, p: Int): String? {
        val adapter = list.adapter!!
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(p)).also { adapter.bindViewHolder(it, p) }
        return holder.itemView.findViewById<TextView>(R.id.lblTitle)?.text?.toString()
    }
    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { title(list, it) }

    private fun tapOpensDetail(a: VideoStatusActivity, list: RecyclerView, p: Int, link: String, name: String, id: String) {
        list.findViewHolderForAdapterPosition(p)!!.itemView.findViewById<View>(R.id.image).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(VideoDetailActivity::class.java.name, next.component!!.className)
        assertEquals(listOf(base + "media/" + link, name, id), listOf("VideoLink", "VideoName", "videoId").map { next.getStringExtra(it) })
    }

    @Test
    fun latestTabShowsFirstPageAndTapOpensDetail() {
        val a = open()
        val list = (shown(a) as LatestVideoFragment).recyclerView!!
        waitUntil { list.adapter != null }
        assertEquals(page1Latest, titles(list))
        tapOpensDetail(a, list, 2, "video1.mp4", "Dua for Parents", "112")
        // Every second tap goes through an ad (never displayed here) and then opens the video.
        tapOpensDetail(a, list, 1, "video2.mp4", "Evening Dua", "113")
    }

    @Test
    fun popularTabShowsMostDownloadedFirstAndTapOpensDetail() {
        val a = open()
        tapTab(a, 1)
        waitUntil { (shown(a) as? PopularFragment)?.recyclerView?.adapter != null }
        val list = (shown(a) as PopularFragment).recyclerView!!
        assertEquals(page1Popular, titles(list))
        tapOpensDetail(a, list, 1, "video1.mp4", "Dua for Forgiveness", "108")
        tapOpensDetail(a, list, 3, "video1.mp4", "Dua for Knowledge", "104")
    }

    @Test
    fun bottomBarSwitchesTabs() {
        val a = open()
        assertTrue(shown(a) is LatestVideoFragment)
        tapTab(a, 2)
        assertTrue(shown(a) is DownloadFragment)
        tapTab(a, 1)
        assertTrue(shown(a) is PopularFragment)
        tapTab(a, 0)
        assertTrue(shown(a) is LatestVideoFragment)
    }

    /** Scrolls down until the tab asks for page 2, scrolls on while it is in flight, and checks what it appended. */
    private fun pageOnScroll(list: RecyclerView, canLoad: () -> Boolean, pageNo: () -> Int, page2: List<String?>) {
        while (canLoad()) { assertTrue(list.canScrollVertically(1)); list.scrollBy(0, 50) }
        repeat(2) { assertTrue(list.canScrollVertically(1)); list.scrollBy(0, 50) }
        waitUntil { canLoad() }
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(3, pageNo())
        assertEquals(page2, titles(list).drop(11))
        // An ad slot after each six videos, counted across the page boundary; only these span both columns.
        val lm = list.layoutManager as GridLayoutManager
        assertEquals(listOf(6, 13), (0 until 16).filter { list.adapter!!.getItemViewType(it) == 1 })
        assertEquals(listOf(6, 13), (0 until 16).filter { lm.spanSizeLookup.getSpanSize(it) == 2 })
        assertEquals(listOf(list.width, list.width / 2), (6..7).map { lm.findViewByPosition(it)!!.width })
    }

    private val page2Latest = listOf("Dua for Knowledge", "Morning Remembrance", null, "Evening Remembrance", "Dua for Patience")

    @Test
    fun latestTabRecreatedOverTheKeptListAppendsPage2OnceOnScroll() {
        val a = open()
        waitUntil { (shown(a) as LatestVideoFragment).recyclerView!!.adapter != null }
        tapTab(a, 2)
        tapTab(a, 0)
        val f = shown(a) as LatestVideoFragment
        pageOnScroll(f.recyclerView!!, { f.canLoadMore }, { LatestVideoFragment.pageNo }, page2Latest)
    }

    @Test
    fun popularTabRecreatedOverTheKeptListAppendsPage2OnceOnScroll() {
        val a = open()
        tapTab(a, 1)
        waitUntil { (shown(a) as? PopularFragment)?.recyclerView?.adapter != null }
        tapTab(a, 0)
        tapTab(a, 1)
        val f = shown(a) as PopularFragment
        pageOnScroll(f.recyclerView!!, { f.hasMore }, { PopularFragment.pageNo },
            listOf("Travel Dua", "Dua for Rain", null, "Dua After Eating", "Dua Leaving Home"))
    }

    @Test
    fun aFailedNextPageIsToldAndAskedForAgainOnTheNextScroll() {
        val f = shown(open()) as LatestVideoFragment
        val list = f.recyclerView!!
        waitUntil { list.adapter != null }
        AppConfig.secureToken = "not-the-token"
        while (f.canLoadMore) list.scrollBy(0, 50)
        waitUntil { f.canLoadMore }
        assertEquals("Could not load more videos.", ShadowToast.getTextOfLatestToast())
        AppConfig.secureToken = firebaseToken
        list.scrollBy(0, 1)
        waitUntil { titles(list).size == 16 }
        assertEquals(page2Latest, titles(list).drop(11))
    }
}
