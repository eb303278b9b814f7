package com.gardaria.duastatus

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.gardaria.duastatus.activity.VideoDetailActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The framework VideoView that the app's player (the ExoMedia stand-in) hands playback to, seen through its shadow. */
internal fun player(a: Activity) = shadowOf(a.findViewById<ViewGroup>(R.id.VideoView).getChildAt(0) as android.widget.VideoView)

@RunWith(RobolectricTestRunner::class)
class VideoDetailTest {
    private val base = System.getenv("DUA_BASE_URL")
    private val link = base + "media/video2.mp4"

    @Before
    fun setUp() = freshApp()

    private fun open() = Robolectric.buildActivity(VideoDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity::class.java)
            .putExtra("VideoLink", link).putExtra("VideoName", "Dua for Rain").putExtra("videoId", "107"))
            .setup().get()

    /** The stand-in server's counter [field] of video 107, from its getvideo answer. */
    private fun counter(field: String): Int {
        val c = URL(base + "getvideo").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("category_name=Dua&secure_token_key=$firebaseToken".toByteArray()) }
        val data = JSONObject(c.inputStream.bufferedReader().readText()).getJSONArray("data")
        return (0 until data.length()).map { data.getJSONObject(it) }.first { it.getString("video_id") == "107" }.getInt(field)
    }

    @Test
    fun playsTheVideoListsRelatedAndLogsTheView() {
        val views = counter("user_view")
        val a = open()
        assertEquals(link, player(a).videoURIString)
        player(a).onPreparedListener.onPrepared(null)
        assertEquals(ShadowVideoView.START, player(a).currentVideoState)
        val related = a.findViewById<RecyclerView>(R.id.relatedRecyclerView)
        waitUntil { related.adapter?.itemCount == 6 }
        waitUntil { counter("user_view") == views + 1 }
    }

    @Test
    fun downloadEnqueuesIntoVideoFolderAndSharesTheFinishedFile() {
        val downloads = counter("user_download")
        val a = open()
        val dm = shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The second tap goes through an ad (never displayed here) and downloads again.
        for (n in 1..2) {
            a.findViewById<View>(R.id.imgDownload).performClick()
            assertEquals(n, dm.requestCount)
            assertEquals(Uri.parse(link), shadowOf(dm.getRequest(n - 1L)).uri)
            waitUntil { counter("user_download") == downloads + n }
        }
        val file = File(shadowOf(dm.getRequest(1)).destination.path!!)
        assertEquals(File(Environment.getExternalStorageDirectory(), "DuaVideoStatus"), file.parentFile)

        file.createNewFile()
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        shadowOf(Looper.getMainLooper()).idle()
        val share = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(Uri.parse("content://com.gardaria.duastatus.fileprovider/external_files/DuaVideoStatus/" + file.name),
            share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun aDeniedPermissionIsNotAskedAgainAndTheReceiverGoesWithTheScreen() {
        val app = RuntimeEnvironment.getApplication()
        val screensReceivers = { shadowOf(app).registeredReceivers.count { it.broadcastReceiver.javaClass.name.startsWith(VideoDetailActivity::class.java.name) } }
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(VideoDetailActivity::class.java,
            Intent(app, VideoDetailActivity::class.java).putExtra("VideoLink", link).putExtra("videoId", "107")).setup()
        val a = controller.get()
        a.findViewById<View>(R.id.imgDownload).performClick()
        val request = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { -1 })
        assertSame(request, shadowOf(a).lastRequestedPermission)
        assertEquals(0, shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).requestCount)
        assertEquals(1, screensReceivers())
        controller.destroy()
        assertEquals(0, screensReceivers())
    }
}
