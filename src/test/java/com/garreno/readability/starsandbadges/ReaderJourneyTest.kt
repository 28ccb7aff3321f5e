/*
 * Checks the reader journey screen for a level 1 reader from CompFixture, along with the screens
 * its tiles open. The summary tiles show the server's star, badge and level counts as text.
 * Tapping a tile opens the stars list, the level path or the badge path. The paths are views that
 * draw their labels on a canvas, so labels() records each drawText call with its paint colour. The
 * tests then find reached levels by white paint and earned badges by non-transparent paint.
 */
package com.garreno.readability.starsandbadges

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.garreno.readability.R
import com.garreno.readability.comprehension.CompFixture
import com.garreno.readability.starsandbadges.badges.BadgesActivity
import com.garreno.readability.starsandbadges.path.PathActivity
import com.garreno.readability.starsandbadges.readerjourney.ReaderJourneyActivity
import com.garreno.readability.starsandbadges.starsearned.StarsEarnedActivity
import com.garreno.readability.utils.LevelEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode lets views draw to a real bitmap, which labels() needs in order to see the
 * drawn text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderJourneyTest {

    /**
     * Intent for the journey screen, carrying the fixture's reader as the reader extra.
     */
    private fun journey(f: CompFixture) =
        Intent(RuntimeEnvironment.getApplication(), ReaderJourneyActivity::class.java).putExtra("reader", f.reader)

    /** The labels a path view draws on its canvas, each with its paint's colour. */
    private fun labels(v: View): List<Pair<String, Int>> {
        val out = mutableListOf<Pair<String, Int>>()
        // The bitmap is sized to the view, so the view must already be laid out with a non-zero
        // width and height, or createBitmap throws.
        v.draw(object : Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                // Records each label in draw order, before drawing it, with the paint's ARGB
                // colour int.
                out += text to paint.color
                super.drawText(text, x, y, paint)
            }
        })
        return out
    }

    @Test
    fun journeyShowsTheServersSummaryAndTheStarsTileListsTheStarsEarnedByType() {
        val f = CompFixture(level = 1)
        val d = f.driver
        d.start(journey(f))
        assertTrue(d.visibleTexts().containsAll(listOf("Mia Lee", "Level 1", "0 stars", "0 badges")))

        assertTrue(d.tap("0 stars"))
        d.settle()
        assertEquals(StarsEarnedActivity::class.java, d.current.javaClass)
        assertTrue(d.visibleTexts().containsAll(listOf("Books read", "Accuracy bonus", "Comprehension")))
    }

    @Test
    fun levelTileOpensThePathWithTheLevelsUpToTheReadersReached() {
        val f = CompFixture(level = 1)
        val d = f.driver
        d.start(journey(f))
        assertTrue(d.tap("Level 1"))
        d.settle()
        assertEquals(PathActivity::class.java, d.current.javaClass)
        assertTrue(d.visibleTexts().contains("Reading levels"))

        val labels = labels(d.current.findViewById(R.id.level_path_view))
        assertEquals(LevelEnum.LEVEL_1.getLevelsName(), labels.map { it.first })
        val reached = labels.filter { it.second == d.current.getColor(R.color.white) }.map { it.first }
        // Worked case: LEVEL_1 names every level on the path. A level 1 reader has reached Pre-k,
        // K and 1, which are drawn in white; every other label is not.
        assertEquals(listOf("Level Pre-k", "Level K", "Level 1"), reached)
    }

    @Test
    fun badgesTileOpensThePathWithTheBadgesTheReaderEarned() {
        val f = CompFixture(level = 1)
        val chid = f.reader.chid
        // The reader finishes a book (its last page) and the reading screen asks for its stars: the first badge's one.
        f.call("POST", "readability/v2/children/$chid/log/0",
            """{"bid":101,"bcid":10105,"readingmode":1,"seconds":300,"wnew":40,"wskip":4,"wcpm":60,"done":1}""")
        f.call("POST", "v1/API/Star/Complete-Action/Book/Me", """{"actionType":"books-read","readerId":$chid,"bookId":101}""")
        val d = f.driver
        d.start(journey(f))
        assertTrue(d.tap("1 badge"))
        d.settle()
        assertEquals(BadgesActivity::class.java, d.current.javaClass)

        // Unearned badges are drawn with zero alpha, so filtering them out leaves only the earned
        // ones. Here that is the single Student badge from the finished book.
        val shown = labels(d.current.findViewById(R.id.badge_path_view)).filter { Color.alpha(it.second) != 0 }
        assertEquals(listOf("Student"), shown.map { it.first })
        assertFalse(d.visibleTexts().contains(d.current.getString(R.string.no_badges_here_yet_parent_dashboard)))
    }
}
