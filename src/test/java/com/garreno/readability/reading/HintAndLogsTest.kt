/*
 * Reads one page aloud with a hint, then checks what StubServer received. ReadingFixture signs in
 * and opens the reader. The test sets the trial end and the logging flag in PrefsConfig so the
 * reading is recorded, taps the speaker for a hint, says the page word by word, and polls the
 * server dump for the page's word log. It then checks the recordings listed in the dump and
 * downloads the last one from the server.
 */
package com.garreno.readability.reading

import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.stubserver.StubServer
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HintAndLogsTest {
    @Test
    fun aHintIsSpokenAndTheWordLogsAndTheRecordingReachTheServer() {
        val f = ReadingFixture(speakingMode = 0)
        // As sign-in and home leave them for an account in its free trial with logging on: the reading is recorded.
        PrefsConfig.setTrialEndDate(SimpleDateFormat("MM/dd/yyyy", Locale.US).format(Date(System.currentTimeMillis() + 7 * 86_400_000L)))
        PrefsConfig.setBoolean("is_logging_enabled", true)
        val d = f.startReading(101)
        d.tap("speaker_toggle") // the current word and "Now you read." are spoken, then the microphone reopens
        d.settle()
        // The wait lets the spoken hint and prompt finish before any word is said.
        d.wait(5.0)
        d.settle()
        // Word by word, as a child reads: each word's log entry is written as the highlight moves on.
        "Mia has a red kite the kite has a long tail".split(" ").forEach { d.say(it); d.settle() }
        d.wait(1.0)
        d.settle()

        // The page's word log is posted when the page ends; wait for the one that holds the whole page.
        fun pageLog() = f.state().getAsJsonArray("sessionLogs").map { it.asJsonObject }
            .lastOrNull { it.getAsJsonArray("events").size() >= 11 }
        // Polls up to 50 times, 100 ms apart (about five seconds), because the log arrives after
        // the page ends; the page has eleven words, so an entry with 11 or more events holds all
        // of it.
        for (i in 0 until 50) { if (pageLog() != null) break; Thread.sleep(100); d.settle() }
        val events = pageLog()!!.getAsJsonArray("events").map { it.asJsonObject }
        assertEquals(listOf("Mia", "has", "a"), events.take(3).map { it["currentWord"].asString })
        // The hint was asked while the first word was current, so that word's entry counts one
        // requested hint and still ends matched once the word is said.
        assertEquals(1, events[0]["requestedHints"].asInt)
        assertEquals("matched", events[0]["status"].asString)

        // Each time the microphone closes, its whole recording is put to the address that the server gave for it.
        val recordings = f.state().getAsJsonArray("recordings").map { it.asJsonObject }
        // Every recording must belong to book 101, the one read here.
        assertTrue(recordings.isNotEmpty() && recordings.all { it["bookId"].asString == "101" })
        val recording = recordings.last()
        val audio = URL("${StubServer.start()}/files/${recording["file"].asString}").openStream().use { it.readBytes() }
        // A WAV file starts with the RIFF tag and a 44-byte header, so more than 44 bytes means
        // audio follows the header.
        assertTrue(audio.size > 44 && String(audio, 0, 4) == "RIFF")
    }
}
