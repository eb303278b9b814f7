/*
 * Robolectric tests of the downloads flow. A file in the DuaVideoStatus folder on external storage
 * must appear in VideoStatusActivity's download tab and open DownloadStatusActivity with its path
 * and name. It must then play there, be shareable from every button, and be deleted only after a
 * confirmed dialog. Before each test, setUp calls freshApp and creates one file; openFile starts
 * the player screen for that file with the same extras a tab tap sends.
 */
package com.gardaria.duastatus

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.gardaria.duastatus.activity.DownloadStatusActivity
import com.gardaria.duastatus.activity.VideoStatusActivity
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
import org.robolectric.shadows.ShadowVideoView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private lateinit var folder: File
    private lateinit var file: File

    @Before
    fun setUp() {
        freshApp()
        folder = File(Environment.getExternalStorageDirectory(), "DuaVideoStatus").apply { mkdirs() }
        file = File(folder, "1700000000000.mp4").apply { writeText("video") }
    }

    private fun openFile() = Robolectric.buildActivity(DownloadStatusActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), DownloadStatusActivity::class.java)
            .putExtra("url", file.path).putExtra("name", file.name)).setup().get()

    @Test
    fun downloadsTabListsTheFolderAndTapOpensTheFile() {
        File(folder, "other.mp4").writeText("video")
        val controller = Robolectric.buildActivity(VideoStatusActivity::class.java).setup()
        val a = controller.get()
        tapTab(a, 2)
        val list = a.findViewById<RecyclerView>(R.id.listDownload)
        // The !! fails the test if any row has no bound holder.
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        val names = rows.map { it.findViewById<TextView>(R.id.lblTitle).text.toString() }
        // Compared as sets because the test does not assert the tab's order of files.
        assertEquals(setOf(file.name, "other.mp4"), names.toSet())
        // The second tap goes through an ad (never displayed here) before it opens the file too.
        for (name in listOf(file.name, "other.mp4")) {
            rows[names.indexOf(name)].performClick()
            val next = shadowOf(a).nextStartedActivity
            assertEquals(DownloadStatusActivity::class.java.name, next.component!!.className)
            // Each tap must pass the file's full path as url and its file name as name.
            assertEquals(listOf(File(folder, name).path, name), listOf("url", "name").map { next.getStringExtra(it) })
        }
        // Files deleted meanwhile leave no stale row to tap when the tab comes back.
        folder.listFiles()!!.forEach { it.delete() }
        controller.pause().resume()
        // No holder at position 0 means the list is empty after the pause and resume.
        assertNull(list.findViewHolderForAdapterPosition(0))
    }

    @Test
    fun playsTheFileAndEveryShareButtonSendsIt() {
        val a = openFile()
        assertEquals(file.path, player(a).videoURIString)
        // The test fires the prepared listener itself and then expects the player to be started.
        player(a).onPreparedListener.onPrepared(null)
        assertEquals(ShadowVideoView.START, player(a).currentVideoState)
        val buttons = viewsOf(a.window.decorView, Button::class.java)
        assertEquals(4, buttons.size)
        for (b in buttons) {
            b.performClick()
            val share = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_SEND, share.action)
            // Each of the four buttons must share the same content URI from the app's file
            // provider, not a raw file path.
            assertEquals(Uri.parse("content://com.gardaria.duastatus.fileprovider/external_files/DuaVideoStatus/" + file.name),
                share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
    }

    private fun deleteAndAnswer(a: DownloadStatusActivity, button: Int) {
        shadowOf(a).clickMenuItem(R.id.delet)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing && file.exists())
        dialog.getButton(button).performClick()
        // Idling the main looper runs any work the click posted, so the dismissal can be checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun deleteAsksFirstAndOnlyOkDeletes() {
        val a = openFile()
        // Cancel must leave both the file and the screen in place; only the positive button
        // deletes the file and finishes the activity.
        deleteAndAnswer(a, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(file.exists())
        assertFalse(a.isFinishing)
        deleteAndAnswer(a, DialogInterface.BUTTON_POSITIVE)
        assertFalse(file.exists())
        assertTrue(a.isFinishing)
    }
}
