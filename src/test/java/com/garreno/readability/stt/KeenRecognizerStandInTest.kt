/*
 * Runs the recognizer shadow end to end. It initialises from a bundle folder, builds a decoding
 * graph for one sentence, starts listening and feeds speech with ShadowKASRRecognizer.say. Each
 * word said gives a lowercase partial result at once. The final result comes only when the
 * end-silence timeout runs out on the main looper; after that the recognizer is ready again and a
 * recording is on disk.
 */
package com.garreno.readability.stt

import android.os.Looper
import com.garreno.readability.shadows.ShadowKASRRecognizer
import com.zenvovio.keenasr.KASRDecodingGraph
import com.zenvovio.keenasr.KASRRecognizer
import com.zenvovio.keenasr.KASRRecognizerListener
import com.zenvovio.keenasr.KASRResult
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KeenRecognizerStandInTest {

    @Test
    fun wordsSaidWhileListeningReachTheListenerWordByWord() {
        ShadowKASRRecognizer.reset() // a reading test before this one may have left it listening
        val context = RuntimeEnvironment.getApplication()
        // mkdirs creates the bundle folder under the app's data directory before init is called.
        val bundle = File(context.applicationInfo.dataDir, "keenAK1mPron3-nnet3chain-en-us").apply { mkdirs() }
        KASRRecognizer.initWithASRBundleAtPath(bundle.path, context)
        val recognizer = KASRRecognizer.sharedInstance()!!
        val partials = mutableListOf<String>()
        val finals = mutableListOf<KASRResult>()
        recognizer.addListener(object : KASRRecognizerListener {
            override fun onPartialResult(recognizer: KASRRecognizer, result: KASRResult) { partials += result.cleanText }
            override fun onFinalResult(recognizer: KASRRecognizer, result: KASRResult) { finals += result }
        })
        recognizer.setCreateAudioRecordings(true)
        // Two seconds of silence after any match end the utterance; the looper is later idled for
        // three seconds to get past it.
        recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutEndSilenceForAnyMatch, 2f)
        assertTrue(KASRDecodingGraph.createDecodingGraphFromSentences(arrayOf("Alice had a red kite."), recognizer,
            null, KASRDecodingGraph.KASRSpeakingTask.KASRSpeakingTaskOralReading, "kite_page"))
        assertTrue(recognizer.prepareForListeningWithCustomDecodingGraphWithName("kite_page"))

        // say reports false while the recognizer is not listening.
        assertFalse(ShadowKASRRecognizer.say("nobody listens"))
        assertTrue(recognizer.startListening())
        ShadowKASRRecognizer.say("Alice had a blue")
        assertEquals(listOf("alice", "alice had", "alice had a", "alice had a blue"), partials)
        assertTrue(finals.isEmpty())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val words = finals.single().words
        assertEquals("kite_page", recognizer.decodingGraphName)
        // Against the graph's sentence, word 2 "a" matches and scores high, while word 3 "blue"
        // differs from "red" and scores below 0.5.
        assertTrue(words[2].confidence > 0.9f && words[3].confidence < 0.5f)
        assertEquals(KASRRecognizer.KASRRecognizerState.KASRRecognizerStateReadyToListen, recognizer.recognizerState)
        // The last recording file must hold more than 44 bytes.
        assertTrue(File(recognizer.recordingsDir, recognizer.lastRecordingFilename).length() > 44)
    }
}
