/*
 * Robolectric tests of the image path. HomeActivity's Images button opens ImageStatusActivity,
 * whose grid is filled from the backend. A tap opens ImageDetailActivity on the same image, where
 * three buttons share the image and the fourth saves a JPEG into the DuaStatus folder. Native
 * graphics mode makes bitmaps real, so the saved file can be decoded and its pixels read. The
 * helpers chain: openGrid waits for the four-item grid, tap checks the started intent and its pos
 * extra, and openDetail builds the detail screen from a tap on image 1.
 */
package com.gardaria.duastatus

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.gardaria.duastatus.activity.HomeActivity
import com.gardaria.duastatus.activity.ImageDetailActivity
import com.gardaria.duastatus.activity.ImageStatusActivity
import com.gardaria.duastatus.adapter.WallpaperAdapter
import com.gardaria.duastatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageStatusTest {
    @Before
    fun setUp() = freshApp()

    /**
     * Pops the next started intent and fails unless it targets cls.
     */
    private fun next(activity: Activity, cls: Class<*>): Intent {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return intent
    }

    /** Home's Images button and the grid that getwallpaper fills. */
    private fun openGrid(): Pair<ImageStatusActivity, RecyclerView> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnImage).performClick()
        val grid = Robolectric.buildActivity(ImageStatusActivity::class.java, next(home, ImageStatusActivity::class.java)).setup().get()
        val list = grid.findViewById<RecyclerView>(R.id.listImage)
        waitUntil { list.adapter is WallpaperAdapter && list.adapter!!.itemCount == 4 }
        return grid to list
    }

    /** Taps the image at [pos]. */
    private fun tap(grid: Pair<ImageStatusActivity, RecyclerView>, pos: Int): Intent {
        rowOf(grid.second, pos).findViewById<View>(R.id.image).performClick()
        val intent = next(grid.first, ImageDetailActivity::class.java)
        assertEquals(pos, intent.getIntExtra("pos", -1))
        return intent
    }

    private fun openDetail(): ImageDetailActivity {
        val detail = Robolectric.buildActivity(ImageDetailActivity::class.java, tap(openGrid(), 1)).setup().get()
        assertEquals(1, detail.findViewById<ViewPager>(R.id.pager).currentItem)
        return detail
    }

    /**
     * Buttons are found by their order in layoutButton; the tests use indices 0 to 2 to share and
     * 3 to save.
     */
    private fun button(detail: Activity, i: Int) = detail.findViewById<ViewGroup>(R.id.layoutButton).getChildAt(i)

    @Test
    fun saveWritesAJpegIntoDuaStatus() {
        val detail = openDetail()
        button(detail, 3).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Image saved successfully" }
        // single() fails unless exactly one file was written.
        val saved = File(Environment.getExternalStorageDirectory(), "DuaStatus").listFiles()!!.single()
        val bytes = saved.readBytes()
        assertTrue(saved.name.endsWith(".jpg") && bytes.size > 2)
        // A JPEG file starts with the bytes FF D8.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), bytes[0] to bytes[1])
        // The second image (stubs/server/media/image2.png) is plain #00838f.
        val pixel = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).getPixel(8, 8)
        // JPEG is lossy, so each channel may be off by less than 12.
        listOf(Color.red(pixel) to 0x00, Color.green(pixel) to 0x83, Color.blue(pixel) to 0x8f)
            .forEach { (got, want) -> assertTrue("pixel ${Integer.toHexString(pixel)}", Math.abs(got - want) < 12) }
    }

    @Test
    fun shareButtonsSendTheImageToTheirApps() {
        val detail = openDetail()
        listOf("com.whatsapp", "com.facebook.katana", "com.instagram.android").forEachIndexed { i, pkg ->
            button(detail, i).performClick()
            // The share intent may start only after some delay, so the test waits until one is
            // queued before popping it.
            waitUntil { shadowOf(detail).peekNextStartedActivity() != null }
            val send = shadowOf(detail).nextStartedActivity
            assertEquals(Intent.ACTION_SEND, send.action)
            // Button i must target the i-th package in the list above.
            assertEquals(pkg, send.`package`)
            assertEquals("image/jpeg", send.type)
            assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()
                .startsWith("content://com.gardaria.duastatus.fileprovider/external_files/DuaStatus/"))
        }
    }

    @Test
    fun aFailedSaveOrImageLoadIsNotShownAsDoneAndFreesTheScreen() {
        val detail = openDetail()
        // A plain file where the DuaStatus folder belongs makes the write fail.
        File(Environment.getExternalStorageDirectory(), "DuaStatus").writeText("")
        button(detail, 3).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Image could not be saved.", ShadowToast.getTextOfLatestToast())
        // The latest dialog must no longer be showing after the failed save.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Points image 1 at a missing file under DUA_BASE_URL so that the share's image load
        // fails.
        AppConfig.imageStatuses[1].name = System.getenv("DUA_BASE_URL") + "media/no-such-image.png"
        button(detail, 0).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The dialog shown by the tap must close by itself once the load has failed.
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun everySecondImageTapGoesThroughAnAdAndStillOpens() {
        val grid = openGrid()
        tap(grid, 0)
        // clickCount reads 2 after the first tap and 1 after the second, and tap asserts that both
        // taps still open the detail screen.
        assertEquals(2, AppConfig.clickCount)
        tap(grid, 1)
        assertEquals(1, AppConfig.clickCount)
    }
}
