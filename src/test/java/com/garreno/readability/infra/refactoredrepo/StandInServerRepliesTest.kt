/*
 * Starts StubServer, resets it before the test, and sends one call of each reply shape through the
 * app's repositories: two sign-ups, the subscription status, the remote config, a multipart
 * speech-to-text upload and a profile read after the tokens expire. The calls depend on their
 * order. The first sign-up creates the account whose token and id are stored in PrefsConfig for
 * the calls that follow. The second sign-up relies on the first having already taken the e-mail.
 */
package com.garreno.readability.infra.refactoredrepo

import com.garreno.readability.comprehension.ComprehensionGptRequestModel
import com.garreno.readability.comprehension.ComprehensionGptResponseModel
import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.stubserver.StubServer
import com.garreno.readability.subscription.model.SubscriptionStatusResponse
import com.garreno.readability.tracking.RemoteConfigModel
import com.garreno.readability.ui.ReadabilityApplication
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** One reply of each kind from the stand-in server, read through the app's own repositories. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReadabilityApplication::class)
class StandInServerRepliesTest {

    @Before
    fun startServer() {
        // The server is reset every time, so accounts left by earlier tests do not make the first
        // sign-up see its e-mail as taken.
        StubServer.start()
        StubServer.reset()
    }

    @Test
    fun eachKindOfReplyReachesTheRepositories() = runBlocking {
        val form = hashMapOf<String, Any>(
            "firstname" to "Ann", "lastname" to "Lee", "emailaddress" to "ann@example.com",
            "password" to "secret1", "agenttype" to 1
        )
        // A JSON string holding the JSON (Response<String>): the new account, then the e-mail in use.
        val user = (RefUserRepository.signUp(form, null) as ResultCallback.Success).data as User
        val refused = RefUserRepository.signUp(form, null) as ResultCallback.SuccessBase
        assertEquals("This email is already in use.", refused.data.message)
        // Stores the new user's token and id as the signed-in session, which the calls below
        // depend on.
        PrefsConfig.setString("UserToken", user.token)
        PrefsConfig.setLong("UserId", user.userId)

        // A plain JSON model: the profile read as the subscription status, on the trial's first day.
        val status = (RefSubscriptionRepository.getSubscriptionStatus(hashMapOf("pid" to user.userId))
                as ResultCallback.Success).data as SubscriptionStatusResponse
        assertEquals(1, status.data.authStatus.status)
        // A new account on its first trial day shows 7 days left.
        assertEquals(7, status.data.authStatus.paylessTrialModel!!.daysLeft)

        // Response<Any>, read again from its text: the remote config.
        val config = (RemoteConfigRepository.getRemoteConfig() as ResultCallback.Success).data as RemoteConfigModel
        assertTrue(config.data!!.readingConfig!!.gopEnabled)

        // Multipart: the chat's speech-to-text hears what the child said.
        StubServer.say("a tall tree")
        // A 64-byte temporary file is enough to upload, because the heard text comes from say
        // above.
        val audio = File.createTempFile("answer", ".wav").apply { writeBytes(ByteArray(64)) }
        val heard = (RefComprehensionRepository.speechToTextRequest(ComprehensionGptRequestModel(audio, "101", "1012"))
                as ResultCallback.Success).data as ComprehensionGptResponseModel
        assertEquals("a tall tree", heard.audioText)

        // An expired token: 401, which the app turns into a logout.
        StubServer.expireTokens()
        assertTrue(RefUserRepository.getUserProfile(user.userId) is ResultCallback.AuthError)
    }
}
