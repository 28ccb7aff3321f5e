package com.garreno.readability.comprehension

import com.garreno.readability.app.AppDriver
import com.garreno.readability.reading.congrats.CongratsActivity
import com.garreno.readability.shadows.ShadowKASRRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClassicComprehensionTest {
    private var first: Any? = null

    /** The clock runs until the microphone is [open] (or closed), or the questions end. */
    private fun AppDriver.untilMic(open: Boolean) =
        until(60.0) { ShadowKASRRecognizer.listening() == open || current is CongratsActivity && current !== first }

    private fun AppDriver.answer(words: String) {
        say(words)
        untilMic(open = false) // the end of speech gives the final result, and the answer is checked
        untilMic(open = true) // the feedback is spoken, then the next question opens the mic
    }

    @Test
    fun childAnswersTheQuestionsByVoiceAndReachesCongrats() {
        ShadowKASRRecognizer.reset()
        val f = CompFixture(level = 0) // a reader of level 0 gets the classic questions
        val d = f.congratsAfterReading(101)
        first = d.current
        d.untilMic(open = true)
        assertTrue(d.visibleTexts().any { it.trim() == "What colour is Mia's kite?" })

        d.answer("it is red")
        assertTrue(d.visibleTexts().any { it.trim() == "What catches the kite?" })
        d.answer("a big tree")
        d.answer("the cat")
        d.answer("mom") // the second wrong answer offers help
        assertTrue(d.visibleTexts().contains("Do you need some help?"))
        d.tap("No")
        d.untilMic(open = true)
        assertTrue(d.visibleTexts().any { it.trim() == "Who helps Mia get the kite down?" })
        d.answer("dad")
        assertEquals(CongratsActivity::class.java, d.current.javaClass)
        val stars = f.state().getAsJsonArray("stars").map { it.asJsonObject }.single { it["type"].asString == "comprehension" }
        assertEquals(3, stars["count"].asInt)
    }
}
