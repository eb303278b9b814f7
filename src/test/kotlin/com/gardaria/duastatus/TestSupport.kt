package com.gardaria.duastatus

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.gardaria.duastatus.fragments.LatestVideoFragment
import com.gardaria.duastatus.fragments.PopularFragment
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.PrefsManager
import org.robolectric.Shadows.shadowOf

/** The token that stubs/firebase.json holds and the stand-in server checks. */
val firebaseToken: String = Regex("\"token\"\\s*:\\s*\"([^\"]+)\"")
    .find(java.io.File(System.getenv("DUA_FIREBASE_JSON")).readText())!!.groupValues[1]

/** Clears the process-wide state that outlives one test's application, and grants storage. */
fun freshApp(token: String = firebaseToken) {
    PrefsManager.instance = null
    AppConfig.secureToken = token
    AppConfig.baseUrl = System.getenv("DUA_BASE_URL")
    AppConfig.clickCount = 1
    listOf(AppConfig.appList, AppConfig.videoItems, AppConfig.popularVideos, AppConfig.imageStatuses).forEach { it.clear() }
    // FileProvider keeps its roots across tests, while each test has its own external storage.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    LatestVideoFragment.pageNo = 1; LatestVideoFragment.itemsLoaded = 0
    PopularFragment.pageNo = 1; PopularFragment.itemCounter = 0
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_NETWORK_STATE)
}

/** Views under [root] that are instances of [type], in layout order. */
fun viewsOf(root: View, type: Class<*>): List<View> = (if (type.isInstance(root)) listOf(root) else emptyList()) +
    (if (root is ViewGroup) (0 until root.childCount).flatMap { viewsOf(root.getChildAt(it), type) } else emptyList())

/** Lays [list] out on a 1080x1920 screen and gives the row at [pos]. */
fun rowOf(list: RecyclerView, pos: Int): View {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return list.findViewHolderForAdapterPosition(pos)!!.itemView
}

/** Runs the main looper until the stand-in server's answers have been delivered and [done] holds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met within 10 s")
}
