package com.garreno.readability.starsandbadges

import android.content.Intent
import com.garreno.readability.comprehension.CompFixture
import com.garreno.readability.starsandbadges.readerjourney.ReaderJourneyActivity
import com.garreno.readability.starsandbadges.starsearned.StarsEarnedActivity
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

    @Test
    fun journeyShowsTheServersSummaryAndTheStarsTileListsTheStarsEarnedByType() {
        val f = CompFixture(level = 1)
        val d = f.driver
        d.start(Intent(RuntimeEnvironment.getApplication(), ReaderJourneyActivity::class.java).putExtra("reader", f.reader))
        assertTrue(d.visibleTexts().containsAll(listOf("Mia Lee", "Level 1", "0 stars", "0 badges")))

        assertTrue(d.tap("0 stars"))
        d.settle()
        assertEquals(StarsEarnedActivity::class.java, d.current.javaClass)
        assertTrue(d.visibleTexts().containsAll(listOf("Books read", "Accuracy bonus", "Comprehension")))
    }
}
