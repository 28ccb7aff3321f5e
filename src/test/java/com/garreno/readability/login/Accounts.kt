/*
 * Sets up server-side state for screen tests by posting the app's own JSON bodies straight to
 * StubServer with OkHttp, instead of going through the sign-up screens. It reads the server's
 * state back through its dump. Making a signed-in parent follows a fixed order: sign up, add a
 * reader under the returned agentid, store the token and id in PrefsConfig, then grant
 * permissions. The file also adds settleOn to AppDriver, the polling wait that the screen tests
 * use to reach an activity.
 */
package com.garreno.readability.login

import android.Manifest
import android.app.Activity
import com.garreno.readability.app.AppDriver
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.stubserver.StubServer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.reflect.KClass

/** Accounts and readers made on the stand-in server for the jobs' tests, and the server state they check. */
object Accounts {
    /**
     * A single client is shared by every post.
     */
    private val http = OkHttpClient()

    private fun post(path: String, body: String): JsonObject {
        // StubServer.start() is called on every post, and its return value is used as the base
        // URL.
        val request = Request.Builder().url(StubServer.start() + "/" + path)
            .post(body.toRequestBody("application/json".toMediaType())).build()
        var reply = JsonParser.parseString(http.newCall(request).execute().body!!.string())
        // Some endpoints reply with a JSON string that wraps the object, so a primitive is parsed
        // a second time; a plain object is parsed only once.
        if (reply.isJsonPrimitive) reply = JsonParser.parseString(reply.asString)
        return reply.asJsonObject
    }

    /** Signs up a parent (as the sign-up screen does) and returns the user the server gave back. */
    fun signUp(email: String, password: String = "secret123"): JsonObject = post(
        "users/signup/agent",
        """{"firstname":"Pat","lastname":"Parent","emailaddress":"$email","password":"$password","agenttype":1}"""
    ).getAsJsonObject("data")

    /** Adds a reader to the parent and returns its id. */
    fun addReader(pid: Long, name: String): Long {
        // The reply is not read here; the new reader's id is looked up afterwards in the server's
        // dump.
        post("readability/v1/children/0", """{"pid":$pid,"chid":0,"firstname":"$name","lastname":"","age":"7",
            "grade":"2","excludedays":"6,7","level":"1","mpd":"20","comprehension":true}""")
        // The last reader with this pid is taken as the one just added, which holds while the dump
        // lists readers in the order they were added.
        return readers().last { it.asJsonObject["pid"].asLong == pid }.asJsonObject["chid"].asLong
    }

    /** Stores the user as signed in, as the login screen does. */
    fun signIn(user: JsonObject) {
        PrefsConfig.setString("UserToken", user["token"].asString)
        PrefsConfig.setLong("UserId", user["agentid"].asLong)
    }

    /** A parent signed in on this device with one reader, who allowed what home asks for: where most jobs start. */
    fun signedInParentWithReader(email: String, name: String): JsonObject = signUp(email).also {
        addReader(it["agentid"].asLong, name)
        signIn(it)
        allowPermissions()
    }

    /** The parent allows what home asks for (camera, storage, microphone), as on the system prompt. */
    fun allowPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)

    private fun dump() = JsonParser.parseString(StubServer.dump()).asJsonObject
    fun accounts(): JsonArray = dump().getAsJsonArray("accounts")
    fun readers(): JsonArray = dump().getAsJsonArray("readers")
    /**
     * Returns null when no account has that e-mail, and the first match when several do.
     */
    fun account(email: String): JsonObject? = accounts().map { it.asJsonObject }.firstOrNull { it["email"].asString == email }
    fun readersOf(pid: Long) = readers().map { it.asJsonObject }.filter { it["pid"].asLong == pid }
}

/** Lets the app run (server replies included) until its top screen is of that class; at most about ten seconds. */
fun <T : Activity> AppDriver.settleOn(cls: KClass<T>): T {
    // Runs up to 100 rounds of settle and a 100 ms sleep, about ten seconds, so that server
    // replies can arrive between rounds.
    repeat(100) {
        settle()
        if (cls.isInstance(current)) return cls.java.cast(current)
        Thread.sleep(100)
    }
    // If the screen never appears, this cast throws ClassCastException, which fails the test and
    // names the class actually on top.
    return cls.java.cast(current)
}
