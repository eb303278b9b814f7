package com.gardaria.duastatus

import android.Manifest
import android.os.Looper
import com.gardaria.duastatus.activity.HomeActivity
import com.gardaria.duastatus.activity.SplashActivity
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = freshApp(token = "")

    @Test
    fun splashReadsTheTokenAndOpensHome() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil { AppConfig.secureToken == firebaseToken }
        assertEquals(System.getenv("DUA_BASE_URL"), AppConfig.baseUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(firebaseToken, PrefsManager.instance!!.getString(PrefsManager.tokenKey, ""))
    }

    @Test
    fun aCancelledReadGoesHomeWithTheStoredToken() {
        PrefsManager.getOrCreate(RuntimeEnvironment.getApplication()).putString(PrefsManager.tokenKey, "token-saved-before")
        System.setProperty("dua.firebase.json", File("no-such-firebase.json").absolutePath)
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            waitUntil { AppConfig.secureToken == "token-saved-before" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        } finally {
            System.clearProperty("dua.firebase.json")
        }
    }

    @Test
    fun sameDayTokenComesFromPrefsAndDeniedPermissionsStillGoHome() {
        val prefs = PrefsManager.getOrCreate(RuntimeEnvironment.getApplication())
        prefs.putString(PrefsManager.currDateKey, SimpleDateFormat("dd/MM/yyyy").format(Date()))
        prefs.putString(PrefsManager.tokenKey, "token-saved-today")
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("token-saved-today", AppConfig.secureToken)
        val request = shadowOf(splash).lastRequestedPermission
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { -1 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
