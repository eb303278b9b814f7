package com.gardaria.duastatus

import android.os.Looper
import com.gardaria.duastatus.activity.HomeActivity
import com.gardaria.duastatus.activity.SplashActivity
import com.gardaria.duastatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = freshApp(token = "")

    @Test
    fun splashReadsTheTokenAndOpensHome() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil { AppConfig.searchQuery == firebaseToken }
        assertEquals(System.getenv("DUA_BASE_URL"), AppConfig.cursor)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
