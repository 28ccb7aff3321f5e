/*
 * Fixes two behaviours with concrete inputs. One is how Similarex.checkSimilarex's LOOSE and
 * STRICT levels treat sound-alike word pairs. The other is how removeNotApplicableIndexes prunes
 * matched indexes that lie too far from the last one kept.
 */
package com.garreno.readability.ui.speechhealper

import com.garreno.readability.ui.utils.removeNotApplicableIndexes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sound-alike rule that the reading modes use to accept a child's spoken word. */
class SimilarexTest {
    @Test fun looseMatchAcceptsSoundAlikesThatStrictRefuses() {
        assertTrue(Similarex.checkSimilarex("kat", "cat", Similarex.CloseMatch.LOOSE))
        assertFalse(Similarex.checkSimilarex("kat", "cat", Similarex.CloseMatch.STRICT))
        // Case and spelling both differ here, yet STRICT still accepts the pair.
        assertTrue(Similarex.checkSimilarex("Robert", "rupert", Similarex.CloseMatch.STRICT))
        assertFalse(Similarex.checkSimilarex("dog", "cat", Similarex.CloseMatch.LOOSE))
    }

    @Test fun matchedIndexesFarFromTheLastKeptOneAreDropped() {
        val indexes = arrayListOf(4, 5, 9, 6)
        // With 3 passed, 9 is dropped because it is 4 past the last kept index, 5. 6 then stays
        // because it is measured against 5, not against the dropped 9.
        indexes.removeNotApplicableIndexes(3)
        assertEquals(listOf(4, 5, 6), indexes)
    }
}
