package com.gardaria.duastatus

import android.content.Intent
import android.webkit.WebView
import com.gardaria.duastatus.activity.PrivacyPolicyActivity
import com.gardaria.duastatus.activity.SearchVideoActivity
import com.gardaria.duastatus.activity.VideoStatusActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoMenuTest {
    @Before
    fun setUp() = freshApp()

    @Test
    fun menuRatesSearchesAndShowsThePolicy() {
        val screen = Robolectric.buildActivity(VideoStatusActivity::class.java).setup().get()
        val shadow = shadowOf(screen)

        shadow.clickMenuItem(R.id.rateus)
        val rate = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=com.gardaria.duastatus", rate.dataString)

        shadow.clickMenuItem(R.id.searchvideo)
        assertEquals(SearchVideoActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        shadow.clickMenuItem(R.id.privacy)
        val privacy = shadow.nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, privacy.component!!.className)
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, privacy).setup().get()
        assertEquals("http://policy.example/privacy/app/", shadowOf(policy.findViewById<WebView>(R.id.webview1)).lastLoadedUrl)
    }
}
