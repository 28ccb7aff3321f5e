/*
 * Sets up, for one reading test, a parent account with one reader on StubServer and the app state
 * that sign-in and home would leave, then opens books through its AppDriver. The init block resets
 * the server, grants the microphone, and creates the parent and child with plain HTTP calls. It
 * then writes the token, ids, onboarding flag and logging config into PrefsConfig. openBook starts
 * BookActivity with the reader, and startReading carries on until the microphone listens. state,
 * logs and pageText read back what the server holds and what the reading screen shows.
 */
package com.garreno.readability.reading

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.text.Spanned
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.app.AppDriver
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.RefComprehensionRepository
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assume.assumeTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A signed-in parent with one reader on the stand-in server, and the book home that the reading starts from. */
class ReadingFixture(speakingMode: Int, comprehension: Boolean = false) {
    /**
     * One driver per fixture; openBook and startReading both start screens on it and return it.
     */
    val driver = AppDriver()
    /**
     * Parsed from the server's child record, so chid is the id the server assigned.
     */
    val reader: Reader

    init {
        // The reading screens come into the build with the screens they open (comprehension, congrats, home).
        assumeTrue(runCatching { Class.forName("com.garreno.readability.reading.ReadingActivity") }.isSuccess)
        // The reset comes first, so each fixture starts from an empty server plus the single
        // account created below.
        StubServer.reset()
        // Granted up front so the reader can open the microphone without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The signup reply's data holds the agentid and token used below.
        val user = call("POST", "users/signup/agent", """{"firstname":"Pat","lastname":"Lee","emailaddress":"pat@example.com","password":"secret123","agenttype":1}""")
            .getAsJsonObject("data")
        val pid = user["agentid"].asLong
        // The constructor's comprehension and speakingMode arguments go into the child record,
        // which is how each test picks its reading mode.
        call("POST", "readability/v1/children/0", """{"pid":$pid,"chid":0,"firstname":"Mia","lastname":"Lee","age":"7","grade":"2",
            "level":"0","mpd":"20","comprehension":$comprehension,"speakingmode":$speakingMode}""")
        // last takes the final entry of the parent's children; with one child it is the one just
        // created.
        val json = call("GET", "readability/v1/user/$pid/child/0").getAsJsonArray("data").last()
        reader = Gson().fromJson(json, Reader::class.java)
        // Stored as sign-in would store them, so the screens opened below act for this parent and
        // reader.
        PrefsConfig.setString("UserToken", user["token"].asString)
        PrefsConfig.setLong("UserId", pid)
        PrefsConfig.setLong("SelectedKidId", reader.chid!!)
        // The reading onboarding is for the first visit; these children have seen it.
        PrefsConfig.setBoolean("readingOnboarding${reader.chid}", true)
        // As home does after sign-in: the reading-log settings of the account.
        when (val config = runBlocking { RefComprehensionRepository.getLoggingConfig(pid) }) {
            is ResultCallback.Success -> PrefsConfig.setObject("logs_config", config.data)
            else -> {}
        }
        // A device has a screen brightness setting; Robolectric's settings start empty.
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Both values are written so that reading them back finds a setting.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128)
    }

    /** Opens book home for [bookId] and continues into its reader, until the microphone listens. */
    fun startReading(bookId: Long): AppDriver {
        openBook(bookId)
        driver.tap("btn_continue")
        driver.settle()
        driver.wait(8.0)
        driver.settle()
        return driver
    }

    /** Opens book home for [bookId] as the library does. */
    fun openBook(bookId: Long): AppDriver {
        // The activity is named by a string, like the reading class in init; the reader goes along
        // as an extra.
        driver.start(Intent().setClassName(RuntimeEnvironment.getApplication(), "com.garreno.readability.bookhome.BookActivity")
            .putExtra("book_id", bookId).putExtra("book_name", "").putExtra("reader", reader))
        return driver
    }

    /** The class name of the screen on top. */
    fun screen(): String = driver.current.javaClass.name

    /**
     * Parses StubServer's whole dump on every call, so each read sees the server's current state;
     * logs, recordings, stars and the other collections are fields of this object.
     */
    fun state(): JsonObject = JsonParser.parseString(StubServer.dump()).asJsonObject

    /** The reading logs the server holds for this reader, oldest first. */
    fun logs(): List<JsonObject> = state().getAsJsonArray("logs").map { it.asJsonObject }.filter { it["chid"].asLong == reader.chid }

    /** The text the reading screen shows, with its spans. */
    fun pageText(): Spanned = driver.current.findViewById<TextView>(R.id.chapter_content).text as Spanned

    /**
     * Sends one JSON request to the address StubServer.start() gives and returns the reply as an
     * object; a body is written only when one is given, which switches the connection to output.
     */
    private fun call(method: String, path: String, body: String? = null): JsonObject {
        val c = URL("${StubServer.start()}/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        // inputStream throws for a status of 400 or above, so a failed setup call fails the test
        // here.
        var reply = JsonParser.parseString(c.inputStream.bufferedReader().readText())
        // Some replies are a JSON string that itself holds JSON; that string is parsed a second
        // time to reach the object.
        if (reply.isJsonPrimitive) reply = JsonParser.parseString(reply.asString)
        return reply.asJsonObject
    }
}
