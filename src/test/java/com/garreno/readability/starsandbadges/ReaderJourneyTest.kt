package com.garreno.readability.starsandbadges

import android.content.Intent
import com.garreno.readability.R
import com.garreno.readability.comprehension.CompFixture
import com.garreno.readability.starsandbadges.badges.BadgesActivity
import com.garreno.readability.starsandbadges.path.PathActivity
import com.garreno.readability.starsandbadges.readerjourney.ReaderJourneyActivity
import com.garreno.readability.starsandbadges.starsearned.StarsEarnedActivity
import com.garreno.readability.utils.LevelEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderJourneyTest {
    private val f = CompFixture(level = 1)
    private val d = f.driver.also {
        it.start(Intent(RuntimeEnvironment.getApplication(), ReaderJourneyActivity::class.java).putExtra("reader", f.reader))
    }

    @Test
    fun journeyShowsTheServersSummaryAndItsTilesOpenTheLevelsPathAndTheBadges() {
        assertTrue(d.visibleTexts().containsAll(listOf("Mia Lee", "0 stars", "0 badges")))

        assertTrue(d.tap(LevelEnum.LEVEL_1.getLevelNameByCode(f.reader.level!!)))
        d.settle()
        assertEquals(PathActivity::class.java, d.current.javaClass)
        assertTrue(d.visibleTexts().contains("Reading levels"))

        d.back(); d.settle()
        assertTrue(d.tap("0 badges"))
        d.settle()
        assertEquals(BadgesActivity::class.java, d.current.javaClass)
        assertTrue(d.visibleTexts().contains(d.current.getString(R.string.no_badges_here_yet_parent_dashboard)))
    }

    @Test
    fun starsTileListsTheStarsEarnedByType() {
        assertTrue(d.tap("0 stars"))
        d.settle()
        assertEquals(StarsEarnedActivity::class.java, d.current.javaClass)
        assertTrue(d.visibleTexts().containsAll(listOf("Books read", "Accuracy bonus", "Comprehension")))
    }
}
