/*
 * Opens reading settings from the reader, sets the text size slider to 28 and leaves with back,
 * then checks the reader's preferences and the page's text size. The preference keys carry the
 * reader's chid, so the size is saved under that reader.
 */
package com.garreno.readability.reading.settings

import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.reading.ReadingFixture
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadingSettingsTest {
    @Test
    fun aBiggerTextSizeIsSavedForTheReaderAndShownOnThePage() {
        val f = ReadingFixture(speakingMode = 0)
        val d = f.startReading(101)
        d.tap("settings_icon")
        d.settle()
        assertEquals("com.garreno.readability.reading.settings.ReadingSettingsActivity", f.screen())

        d.current.findViewById<Slider>(R.id.seek_bar_text_size).value = 28f
        @Suppress("DEPRECATION") d.current.onBackPressed() // the device's back key
        d.settle()

        assertEquals("com.garreno.readability.reading.ReadingActivity", f.screen())
        val chid = f.reader.chid
        assertEquals(28, PrefsConfig.getInt("textSize$chid"))
        // Choosing a size by hand turns automatic sizing off for the reader.
        assertEquals(false, PrefsConfig.getBoolean("automaticSize$chid"))
        val page = d.current.findViewById<TextView>(R.id.chapter_content)
        // textSize is in pixels: 28 sp times scaledDensity, within 0.5 px, so at a scaledDensity
        // of 2.0 it is 56 px.
        assertEquals(28f * page.resources.displayMetrics.scaledDensity, page.textSize, 0.5f)
    }
}
