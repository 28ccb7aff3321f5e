/*
 * Reads book 102, an EPUB, aloud in SampleReaderActivity, whose sttViewModel holds the chapter
 * text and the highlighted range. Each test opens book home through ReadingFixture, taps continue,
 * and waits with until for the reader to listen. Words said through the driver move the highlight,
 * the next arrow turns the chapter, and the server's logs are checked chapter by chapter. Other
 * tests check that advanced mode shows no wrong-word message after the chapter's last word, and
 * that a deleted download is fetched again. drawsHighlight renders the page view to a bitmap to
 * confirm the highlight is painted.
 */
package com.garreno.readability.reading.epub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import com.garreno.readability.R
import com.garreno.readability.app.AppDriver
import com.garreno.readability.reading.ReadingFixture
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadEpubAloudTest {

    @Test
    fun childReadsTheEpubAloudChapterByChapterToTheRewards() {
        val f = ReadingFixture(speakingMode = 0)
        // Book home downloads the EPUB, then continue opens the EPUB reader on its first chapter.
        val d = f.openBook(102)
        d.tap("btn_continue")
        // Waits for the reader screen and its isSttOn flag before any word is said.
        d.until { d.current is SampleReaderActivity && reader(d).isSttOn }
        assertEquals("Chapter", highlighted(d))

        // A word said wrong stays current; said right, the highlight moves on over the drawn page.
        d.say("Chapter One The Boat Pip the mouse found an old shoe by the lake")
        d.settle()
        assertEquals("pond", highlighted(d))
        // Checks the drawn pixels as well as the view model's range, so the highlight must reach
        // the screen.
        assertTrue(drawsHighlight(d))
        d.say("pond He gave it a paper sail and a twig for a mast This is my moon boat said Pip " +
            "That night the moon was round and bright on the water")
        d.settle()

        // The page turns to the next chapter; the first chapter's log is posted once it is ready.
        d.tap("next_arrow")
        // The log comes after the turn, so the wait covers both the new chapter listening and a
        // log on the server.
        d.until { reader(d).isSttOn && f.logs().isNotEmpty() }
        assertEquals("Chapter", highlighted(d))
        assertEquals(listOf("Chapter One: The Boat"), f.logs().map { it["chapterTitle"].asString })
        // The first chapter's readText keeps the earlier miss of "pond" heard as "lake".
        assertTrue(f.logs()[0]["readText"].asString.contains("""{"wtf":"pond","userinput":"lake","matchfound":false}"""))

        d.say("Chapter Two The Trip Pip pushed his boat into the pond and climbed aboard A frog swam beside him " +
            "and sang a song They sailed all the way to the moon on the water Then Pip went home and slept in his warm nest")
        d.settle()
        d.tap("next_arrow")
        // After the last chapter the reader closes, and the wait ends once another screen is on
        // top.
        d.until { d.current !is SampleReaderActivity }

        val logs = f.logs()
        assertEquals("Chapter Two: The Trip", logs.last()["chapterTitle"].asString)
        assertTrue(logs.last()["readText"].asString.contains("""{"wtf":"nest","userinput":"nest","matchfound":true}"""))
        assertEquals("com.garreno.readability.reading.congrats.CongratsActivity", f.screen())
    }

    @Test
    fun advancedModeCountsNoWrongTriesAfterThePagesLastWord() {
        val d = ReadingFixture(speakingMode = 1).openBook(102)
        d.tap("btn_continue")
        d.until { d.current is SampleReaderActivity && reader(d).isSttOn }
        // The whole chapter is said correctly in one go, this time with "pond".
        d.say("Chapter One The Boat Pip the mouse found an old shoe by the pond He gave it a paper sail and a twig for a mast " +
            "This is my moon boat said Pip That night the moon was round and bright on the water")
        d.settle()
        // The chapter is read: the recognizer's final result that follows is not judged again as wrong words.
        assertFalse(d.visibleTexts().any { it.contains("hard time understanding") })
    }

    @Test
    fun aBookWhoseDownloadIsGoneIsDownloadedAgain() {
        val f = ReadingFixture(speakingMode = 0)
        val d = f.openBook(102)
        d.tap("btn_continue")
        d.until { d.current is SampleReaderActivity }
        val first = d.current
        // The downloaded EPUB goes, as when the device frees space; continue fetches it again.
        val name = first.intent.getStringExtra("epubName")!!
        // epubPath is a URI ending in "/name"; removing that suffix gives the folder, and File
        // joins the name back on.
        val file = File(Uri.parse(first.intent.getStringExtra("epubPath")!!.removeSuffix("/$name")).path!!, name)
        // delete must succeed, which proves the path points at the downloaded file.
        assertTrue(file.delete())
        f.openBook(102)
        d.tap("btn_continue")
        // !== compares identity, so the wait ends only when a new reader instance is on top, one
        // started after the fresh download.
        d.until { d.current is SampleReaderActivity && d.current !== first }
        assertTrue(file.exists())
    }

    private fun reader(d: AppDriver) = d.current as SampleReaderActivity

    /** The word of the page text under the reading highlight. */
    private fun highlighted(d: AppDriver): String {
        val vm = reader(d).sttViewModel
        // trackingText holds start and end offsets into chapterText; a null value fails here
        // through !!.
        val (start, end) = vm.trackingText.value!!
        return vm.chapterText.substring(start, end)
    }

    /** The page view paints the highlight colour over the first letter of the highlighted word. */
    private fun drawsHighlight(d: AppDriver): Boolean {
        val view = d.current.findViewById<EpubView>(R.id.epub_view_reader)
        // A bitmap the size of the view takes its drawing, so pixels can be sampled as the screen
        // would show them.
        val page = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(page))
        // Only the first rect is sampled; its left to right and top to bottom bound the pixel
        // loops below.
        val letter = view.getCurrentWordRects()!!.first
        return (letter.left.toInt() until letter.right.toInt()).any { x ->
            (letter.top.toInt() until letter.bottom.toInt()).any { y ->
                val p = page.getPixel(x, y)
                // A pixel counts as highlighted when its blue exceeds its red by more than 40;
                // black text or a white page give 0 and do not count.
                Color.blue(p) - Color.red(p) > 40
            }
        }
    }
}
