/*
 * Builds a signed-in parent with one reader on the stub server, using plain HTTP calls, and stores
 * the token and ids in PrefsConfig. Tests then start screens through the driver.
 * congratsAfterReading fetches the rewards and the book from the same server and passes them as
 * the extras that CongratsActivity reads. state exposes the server's stored data for assertions.
 */
package com.garreno.readability.comprehension

import android.Manifest
import android.content.Intent
import com.garreno.readability.app.AppDriver
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.reading.congrats.BookActionResponse
import com.garreno.readability.reading.congrats.CongratsActivity
import com.garreno.readability.stubserver.StubServer
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A signed-in parent with one reader (of the given level) on the stand-in server. */
class CompFixture(level: Int = 1) {
    val driver = AppDriver()
    val reader: Reader
    val pid: Long

    init {
        StubServer.reset()
        // Recording permission is granted up front, so the listening screens find it already
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val user = call("POST", "users/signup/agent", """{"firstname":"Pat","lastname":"Lee","emailaddress":"pat@example.com","password":"secret123","agenttype":1}""")
            .getAsJsonObject("data")
        pid = user["agentid"].asLong
        // The level given to the constructor goes in as a string; it selects which question style
        // the reader gets.
        call("POST", "readability/v1/children/0", """{"pid":$pid,"chid":0,"firstname":"Mia","lastname":"Lee","age":"7","grade":"2",
            "level":"$level","mpd":"20","comprehension":true,"speakingmode":0}""")
        // Takes the last entry of the returned child list and maps it onto Reader with Gson.
        reader = Gson().fromJson(call("GET", "readability/v1/user/$pid/child/0").getAsJsonArray("data").last(), Reader::class.java)
        PrefsConfig.setString("UserToken", user["token"].asString)
        PrefsConfig.setLong("UserId", pid)
        // chid!! throws here if the server's child record has no chid.
        PrefsConfig.setLong("SelectedKidId", reader.chid!!)
    }

    /** The book as the reading screen holds it. */
    fun book(bid: Long): BookResponseModel = Gson().fromJson(
        call("GET", "readability/v2/user/$pid/child/${reader.chid}/book/$bid/chapter/0/page/0/attempt/1")["data"],
        BookResponseModel::class.java
    )

    /** Congrats as the reading screen opens it at the end of a book: the rewards, then the questions. */
    fun congratsAfterReading(bid: Long): AppDriver {
        // Posts a books-read action for this reader and book; the reply becomes the rewards extra.
        val rewards = Gson().fromJson(
            call("POST", "v1/API/Star/Complete-Action/Book/Me", """{"actionType":"books-read","readerId":${reader.chid},"bookId":$bid}"""),
            BookActionResponse::class.java
        )
        // should_get_questions and has_comprehension are both set, so the screen goes on to the
        // questions after the rewards.
        driver.start(Intent(RuntimeEnvironment.getApplication(), CongratsActivity::class.java)
            .putExtra("reader", reader).putExtra("action_response", rewards).putExtra("bookResponseModel", book(bid))
            .putExtra("has_comprehension", true).putExtra("should_get_questions", true))
        return driver
    }

    fun state(): JsonObject = JsonParser.parseString(StubServer.dump()).asJsonObject

    fun call(method: String, path: String, body: String? = null): JsonObject {
        // start() is called on every request and its result is used as the base URL.
        val c = URL("${StubServer.start()}/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        // A body is written only when one is given; GET calls send none.
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        var reply = JsonParser.parseString(c.inputStream.bufferedReader().readText())
        // Some replies are a JSON string that holds JSON, so a primitive is parsed a second time.
        // For example, "{\"data\":1}" becomes the object {"data":1}.
        if (reply.isJsonPrimitive) reply = JsonParser.parseString(reply.asString)
        return reply.asJsonObject
    }
}
