/*
 * Builds a parent account and its readers directly on StubServer with HttpURLConnection, posting
 * the same JSON the app sends, and then signs in through the real login screen with its own
 * AppDriver. The constructor starts and resets the server and signs up at once, keeping the parent
 * id in pid. addReader, read and subscribe post against that id, and signIn comes last because it
 * waits for Home's dashboard to show figures. awaitServer is the shared polling loop. state,
 * reader and account read the server's JSON dump to check what was saved.
 */
package com.garreno.readability.parentmode

import android.Manifest
import android.content.Intent
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.app.AppDriver
import com.garreno.readability.login.LoginActivity
import com.garreno.readability.stubserver.StubServer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A parent with readers and their reading, made on the stand-in server through the same calls the
 * app makes (sign-up, add reader, reading logs), then signed in through the login screen.
 */
class DashUser(val email: String = "parent@example.com", val password: String = "secret123") {
    /**
     * The driver is created with the user and returned by signIn, so a test keeps using this same
     * driver afterwards.
     */
    val driver = AppDriver()
    /**
     * Stays 0 until the sign-up in init stores the server's agentid here.
     */
    var pid = 0L

    init {
        StubServer.start()
        // The server is reset for every new DashUser, so the default e-mail can be signed up again
        // in each test.
        StubServer.reset()
        pid = call("POST", "users/signup/agent", obj("emailaddress" to email, "password" to password,
            "firstname" to "Pat", "lastname" to "Lee")).getAsJsonObject("data").get("agentid").asLong
    }

    /**
     * Returns the reply's statuscode, which the tests use as the new reader's id when calling
     * read.
     */
    fun addReader(name: String, readtime: String = "", excludedays: String = ""): Long =
        call("POST", "readability/v1/children/0", obj("pid" to pid, "firstname" to name, "lastname" to "Lee",
            "mpd" to 20, "readtime" to readtime, "excludedays" to excludedays, "speakingmode" to 0, "level" to 0))
            .get("statuscode").asLong

    /** One reading session of [seconds] to the last of the book's [pages], which finishes it. */
    fun read(chid: Long, seconds: Int, words: Int = 40, skipped: Int = 4, wcpm: Int = 60, bid: Long = 101, pages: Int = 5) =
        call("POST", "readability/v2/children/$chid/log/0", obj("bid" to bid, "bcid" to bid * 100 + pages,
            "readingmode" to 1, "seconds" to seconds, "wnew" to words, "wskip" to skipped, "wcpm" to wcpm, "done" to 1))

    /** Saves a plan purchase as the app's billing flow does once Play reports it. */
    fun subscribe(productId: String = "permonth29", amount: String = "19.99") =
        call("POST", "agent/$pid/paymentinfo/mobile", obj("agentid" to pid, "amount" to amount,
            "transaction_identifier" to "token-$pid", "order_id" to "GPA.$pid").apply {
            // The product is a nested object, so it is added after obj has built the flat fields,
            // since obj only writes numbers and strings.
            add("product", obj("product_id" to productId, "product_identifier" to productId, "type" to "subs"))
        })

    /** Opens the login screen as the app does and signs in; the app then routes to Home. */
    fun signIn(): AppDriver {
        // The parent allows what Home asks for (camera, storage, microphone).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        // From here the app's own login flow runs, so the session is stored the way the app stores
        // it.
        driver.start(Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java))
        driver.type("username", email)
        driver.type("password", password)
        // The two waits below run in order: first the dashboard figures, then the coach dialog's
        // Skip.
        driver.tap("login")
        // Home is up once its dashboard has the reader's figures.
        awaitServer { driver.current.findViewById<TextView>(R.id.stat_duration_value)?.text?.isNotEmpty() == true }
        // The dashboard's coach dialog shows at the account's first visit, over the screen: the parent skips it.
        awaitServer { driver.visibleTexts().contains("Skip") }
        driver.tap("Skip")
        return driver
    }

    /** Lets the app's calls reach the server and their answers the screen: waits (up to 10 s) until [check] holds. */
    fun awaitServer(check: () -> Boolean): Boolean {
        // Checks the condition, sleeps 100 ms, then settles, for up to 100 rounds (about ten
        // seconds). Settling after the sleep lets replies that arrived meanwhile reach the screen.
        // The last check's result is returned so callers can assert on it.
        repeat(100) {
            if (check()) return true
            Thread.sleep(100)
            driver.settle()
        }
        return check()
    }

    /**
     * Each call takes a fresh dump, so every read sees the server's current state.
     */
    fun state(): JsonObject = JsonParser.parseString(StubServer.dump()).asJsonObject

    /**
     * first throws NoSuchElementException when no reader has that chid.
     */
    fun reader(chid: Long): JsonObject =
        state().getAsJsonArray("readers").map { it.asJsonObject }.first { it.get("chid").asLong == chid }

    /**
     * Matches the account by pid, not by e-mail, and returns null when it is absent.
     */
    fun account(): JsonObject? =
        state().getAsJsonArray("accounts").map { it.asJsonObject }.firstOrNull { it.get("pid").asLong == pid }

    companion object {
        fun obj(vararg pairs: Pair<String, Any>): JsonObject = JsonObject().apply {
            // Numbers stay JSON numbers, and every other value, booleans included, is stored in
            // its string form.
            pairs.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, v.toString()) }
        }

        fun call(method: String, path: String, body: JsonObject? = null): JsonObject {
            // Uses baseUrl without starting the server; init starts it before the first call.
            val c = URL("${StubServer.baseUrl()}/$path").openConnection() as HttpURLConnection
            c.requestMethod = method
            c.setRequestProperty("Content-Type", "application/json")
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // inputStream throws IOException for an error status, so a failed call fails the test
            // right here.
            var e: JsonElement = JsonParser.parseString(c.inputStream.bufferedReader().readText())
            // Some replies are a JSON string that holds the object, so a primitive is parsed a
            // second time.
            if (e.isJsonPrimitive) e = JsonParser.parseString(e.asString)
            return e.asJsonObject
        }
    }
}
