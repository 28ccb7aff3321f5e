/*
 * Runs a JDK HttpServer on a loopback port in place of the main API and points the app at it
 * through SelfSigningClientBuilder's host property. It then calls the login repository four times
 * to see how each reply becomes a ResultCallback type. Replies are queued in order and taken one
 * per request. Each request's forwarding header, path and token header are recorded so they can be
 * checked later. The server starts before every test and stops after it, and the property is
 * cleared so that later tests go back to the default host.
 */
package com.garreno.readability.infra

import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.infra.api.SelfSigningClientBuilder
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.repository.UserRepository
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rule every screen rests on: how ApiHelper.safeApiCall turns the main API's reply into
 * Success, SuccessBase, AuthError or Error, reached through the app's hard-coded host and the
 * readability.host setting.
 */
@RunWith(RobolectricTestRunner::class)
class ApiRepliesTest {

    private lateinit var server: HttpServer
    /**
     * These are queued pairs of status and body, and the handler takes one per request in order.
     * The test therefore queues exactly one reply for each call it makes.
     */
    private val replies = ArrayDeque<Pair<Int, String>>()
    /**
     * Holds one line per request: the X-Forwarded-Host header, the path and the token header,
     * joined by spaces.
     */
    private val seen = mutableListOf<String>()

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, and the real port is read back from
        // server.address.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            seen += "${exchange.requestHeaders.getFirst("X-Forwarded-Host")} ${exchange.requestURI.path} " +
                    "token=${exchange.requestHeaders.getFirst("token")}"
            val (code, body) = replies.removeFirst()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Every request the app builds now goes to this server, while the app's own host arrives
        // in X-Forwarded-Host, as the last assertion checks.
        System.setProperty(SelfSigningClientBuilder.HOST_PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopServer() {
        // The property is cleared first, so no later test sends requests to a stopped server.
        System.clearProperty(SelfSigningClientBuilder.HOST_PROPERTY)
        server.stop(0)
    }

    @Test
    fun loginRepliesBecomeSuccessSuccessBaseAuthErrorOrError() = runBlocking {
        // A String endpoint: the body is a JSON string that holds the envelope.
        replies += 200 to "\"{\\\"statuscode\\\":1,\\\"data\\\":{\\\"agentid\\\":7,\\\"emailaddress\\\":\\\"kim@mail.test\\\",\\\"parentId\\\":7,\\\"token\\\":\\\"tok\\\",\\\"contactphoneno\\\":\\\"555\\\"}}\""
        // This is a 200 reply whose envelope has statuscode 0 and a message, which the app reads
        // as a refusal and returns as SuccessBase.
        replies += 200 to "\"{\\\"statuscode\\\":0,\\\"message\\\":\\\"Wrong password\\\"}\""
        replies += 401 to ""
        replies += 500 to "down"
        val form = hashMapOf<String, Any>("username" to "kim@mail.test", "password" to "secret")

        // Replies are taken in queue order, so the four login calls below must stay in this order:
        // success, refusal, 401 and then 500.
        val success = RefUserRepository.login(form, null)
        assertEquals(7L, ((success as ResultCallback.Success).data as User).userId)
        // The signed-in user is kept in Room, written in the background.
        val stored = withContext(Dispatchers.IO) {
            var user: User? = null
            // Polls up to 50 times at 100 ms, about five seconds, and stops once the user with id
            // 7 is in Room.
            repeat(50) { if (user == null) { Thread.sleep(100); user = UserRepository.readabilityDatabase!!.userDao.getUser(7) } }
            user
        }
        assertEquals("kim@mail.test", stored?.email)

        val refused = RefUserRepository.login(form, null)
        assertEquals("Wrong password", (refused as ResultCallback.SuccessBase).data.message)
        assertTrue(RefUserRepository.login(form, null) is ResultCallback.AuthError)
        val failed = RefUserRepository.login(form, null) as ResultCallback.Error
        // The 500 reply's status and body are carried unchanged in the Error's exception.
        assertEquals(500 to "down", failed.exception.errorCode to failed.exception.errorMessage)

        // Only the first request is checked: it carried the host in the forwarding header, the
        // authenticate path and an empty token header.
        assertEquals("api.lexihost.example /homeselfe.svc/users/authenticate token=", seen.first())
    }
}
