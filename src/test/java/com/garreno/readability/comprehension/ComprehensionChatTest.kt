/*
 * Drives a comprehension chat by voice, from the screen reached after reading a book through to
 * the congratulations screen, and then checks the chat history and stars the server recorded.
 * CompFixture sets up a level-1 reader and returns the driver once book 101 is read. The
 * untilListening extension paces every turn: it waits for the microphone to close and then reopen,
 * so each spoken answer lands only while the chat is listening.
 */
package com.garreno.readability.comprehension

import com.garreno.readability.app.AppDriver
import com.garreno.readability.reading.congrats.CongratsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComprehensionChatTest {

    /**
     * This is true only while the top screen is the chat and its view model's micEnabled value is
     * true. Any other screen, a null view model or a null value counts as closed.
     */
    private fun AppDriver.micOpen() = (current as? ComprehensionChatActivity)?.viewModel?.micEnabled?.value == true

    /** The clock runs until the chat's microphone opens again (the tutor has spoken), or the chat ends. */
    private fun AppDriver.untilListening(orEnd: Boolean = true) {
        // The wait first needs the mic to close, so that a mic still open from the last turn does
        // not end the wait before the tutor replies.
        until { !micOpen() }
        // With orEnd true, the chat screen giving way to another one also ends the wait. The last
        // answer needs this, because no question follows it.
        until { micOpen() || orEnd && current !is ComprehensionChatActivity }
    }

    @Test
    fun childAnswersInTheChatByVoiceAndReachesCongratsWithTheServersStars() {
        val f = CompFixture(level = 1)
        val d = f.congratsAfterReading(101)
        d.untilListening(orEnd = false) // the intro is spoken, then the chat asks the first question
        assertEquals(ComprehensionChatActivity::class.java, d.current.javaClass)
        assertTrue(d.visibleTexts().contains("Let's begin! What colour is Mia's kite?"))

        // Right, right, then wrong three times: the tutor gives the last answer after the third try.
        for (answer in listOf("it is red", "a big tree", "the cat", "mom", "grandma")) {
            d.say(answer)
            d.untilListening()
        }

        // The five answers are two right and then three wrong, so the result counts two.
        assertEquals(CongratsActivity::class.java, d.current.javaClass)
        assertTrue(d.visibleTexts().contains("You answered 2 question(s) right."))
        val state = f.state()
        val history = state.getAsJsonArray("chatHistories").single().asJsonObject["chatHistory"].asString
        assertTrue(history.contains("ChatMessage(role=user, content=it is red"))
        val stars = state.getAsJsonArray("stars").map { it.asJsonObject }.filter { it["type"].asString == "comprehension" }
        // Comprehension star entries are summed, so the total must equal the two right answers
        // however the counts are split across entries.
        assertEquals(2, stars.sumOf { it["count"].asInt })
    }
}
