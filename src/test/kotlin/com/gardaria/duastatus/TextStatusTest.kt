package com.gardaria.duastatus

import android.view.View
import android.widget.ListView
import com.gardaria.duastatus.activity.HomeActivity
import com.gardaria.duastatus.activity.TextStatusActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TextStatusTest {
    @Before
    fun setUp() = freshApp()

    @Test
    fun homeTextButtonListsTheServersTexts() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnText).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(TextStatusActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(TextStatusActivity::class.java, intent).setup().get()
        val list = screen.findViewById<ListView>(R.id.listText)
        waitUntil { list.adapter != null }
        val texts = JSONObject(File("stubs/server/data.json").readText()).getJSONArray("texts")
        val expected = (0 until texts.length()).map { texts.getJSONObject(it) }
            .filter { it.getString("category") == "Dua Image Text" }.map { it.getString("text") }
        assertEquals(expected, (0 until list.adapter.count).map { list.adapter.getItem(it) })
    }
}
