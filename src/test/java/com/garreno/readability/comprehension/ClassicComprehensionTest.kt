/*
 * Drives the classic comprehension questions on the Congrats screen by feeding words to the shadow
 * speech recognizer. It advances the clock until the microphone reopens or a later Congrats screen
 * appears. Two right answers, then two wrong ones with help declined, then a right answer, should
 * end on the results screen with three comprehension stars on the server.
 */
package com.garreno.readability.comprehension

import android.os.Looper
import com.garreno.readability.app.AppDriver
import com.garreno.readability.reading.congrats.CongratsActivity
import com.garreno.readability.shadows.ShadowKASRRecognizer
import java.time.Duration
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClassicComprehensionTest {
    /**
     * Holds the Congrats activity that asks the questions, so untilMic only treats a different
     * CongratsActivity as the end.
     */
    private var first: Any? = null

    /** The clock runs until the microphone is [open] (or closed), or the questions end. */
    private fun AppDriver.untilMic(open: Boolean) =
        until(60.0) { ShadowKASRRecognizer.listening() == open || current is CongratsActivity && current !== first }

    private fun AppDriver.answer(words: String) {
        say(words) // the end of speech gives the final result, the answer is checked and the feedback spoken
        untilMic(open = true) // then the next question opens the mic
    }

    /**
     * Answers while the IO pool is busy, as on a loaded device: once the feedback clip plays, the 64
     * threads of Dispatchers.IO are held until the clip has ended and the question was asked again;
     * then one is let go, and it runs the waiting work in the order it was asked for.
     */
    private fun AppDriver.answerWithBusyIo(words: String) {
        // Counts cached files named with the ttsTempAudioFile prefix; a rise in this count marks a
        // new spoken clip.
        val clips = { RuntimeEnvironment.getApplication().cacheDir.list { _, n -> n.startsWith("ttsTempAudioFile") }!!.size }
        val before = clips()
        val looper = shadowOf(Looper.getMainLooper())
        // The words alone (say would also run the clock through the reply): the clock below is this test's own.
        for (word in words.split(" ")) { ShadowKASRRecognizer.say(word); settle() }
        // The clock runs in small steps until the feedback clip is written (and so plays).
        repeat(1200) { if (clips() == before) { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(10) } }
        val gate = Semaphore(0)
        // Each coroutine blocks on the zero-permit semaphore, so all 64 launches together occupy
        // the IO dispatcher's threads.
        repeat(64) { CoroutineScope(Dispatchers.IO).launch { gate.acquire() } }
        try {
            // Eight seconds of clock pass while no IO thread is free.
            wait(8.0)
            // One permit frees exactly one thread to work through the queued tasks.
            gate.release()
            untilMic(open = true)
        } finally {
            // The other 63 permits are released even if wait or untilMic throws, so no IO thread
            // stays blocked after the test.
            gate.release(63)
        }
        assertTrue(ShadowKASRRecognizer.listening())
    }

    @Test
    fun childAnswersTheQuestionsByVoiceAndReachesCongrats() {
        ShadowKASRRecognizer.reset()
        val f = CompFixture(level = 0) // a reader of level 0 gets the classic questions
        val d = f.congratsAfterReading(101)
        // Recorded before any answer, while the question screen is still the current activity.
        first = d.current
        d.untilMic(open = true)
        assertTrue(d.visibleTexts().any { it.trim() == "What colour is Mia's kite?" })

        d.answer("it is red")
        assertTrue(d.visibleTexts().any { it.trim() == "What catches the kite?" })
        d.answer("a big tree")
        d.answerWithBusyIo("the cat") // wrong: "try again", and the question is asked again
        d.say("mom") // the second wrong answer offers help
        assertTrue(d.visibleTexts().contains("Do you need some help?"))
        d.tap("No")
        d.untilMic(open = true)
        assertTrue(d.visibleTexts().any { it.trim() == "Who helps Mia get the kite down?" })
        d.answer("dad")
        assertEquals(CongratsActivity::class.java, d.current.javaClass)
        assertTrue(d.visibleTexts().contains("You answered 3 question(s) right."))
        // single fails if there is no comprehension star entry, or if there is more than one.
        val stars = f.state().getAsJsonArray("stars").map { it.asJsonObject }.single { it["type"].asString == "comprehension" }
        assertEquals(3, stars["count"].asInt)
    }
}
