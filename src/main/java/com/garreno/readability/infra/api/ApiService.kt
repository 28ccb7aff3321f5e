/*
 * Declares the backend endpoints for accounts, subscriptions, weekly and daily reports,
 * comprehension questions, reading logs and book pages as Retrofit calls. Every method suspends
 * and returns the raw response body as a String, so the Retrofit instance needs a converter that
 * yields plain strings, and callers parse the text themselves. Each @Path name must match a
 * placeholder in its URL template, or Retrofit rejects the method when the service is created.
 */
package com.garreno.readability.infra.api

import com.garreno.readability.reading.comprehension.model.ComprehensionAnswerRequestModel
import com.garreno.readability.subscription.model.SaveTransactionRequestModel
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
    @POST("users/authenticate")
    suspend fun login(@Body requestParamArr: HashMap<String, Any>): String

    @POST("users/signup/agent")
    suspend fun signUp(@Body requestParamArr: HashMap<String, Any>): String

    @GET("users/{userId}")
    suspend fun getUser(@Path("userId") userId: Int): String

    @POST("users/forgotpassword")
    suspend fun forgotPassword(@Body requestParamArr: HashMap<String, Any>): String

    /**
     * Takes no id: the agent segment is the fixed literal 0.
     */
    @GET("agent/0/paymentstatus")
    suspend fun getSubscribedUser(): String

    /**
     * The request model is serialized into the body by whichever converter the Retrofit instance
     * uses.
     */
    @POST("agent/{pid}/paymentinfo/mobile")
    suspend fun saveTransaction(
        @Path("pid") parentId: Long,
        @Body requestModel: SaveTransactionRequestModel
    ): String

    @POST("agent/{pid}/subscriptions/{subscriptionId}/cancel")
    suspend fun cancelSubscription(
        @Path("pid") parentId: Long,
        @Path("subscriptionId") subscriptionId: String
    ): String

    @GET("agent/v1/{pid}/offer/{offerId}/mobile")
    suspend fun getSubscriptionOffer(
        @Path("pid") parentId: Long,
        @Path("offerId") offerId: Long
    ): String

    @GET("users/v1/agent/{pid}/profile")
    suspend fun getSubscriptionStatus(@Path("pid") parentId: Long): String

    /**
     * The {weekReport} segment receives the weekBefore number unchanged.
     */
    @GET("readability/user/{pid}/child/{chid}/dashboard/{weekReport}")
    suspend fun getWeeklyReport(
        @Path("pid") userId: Long,
        @Path("chid") childId: Long,
        @Path("weekReport") weekBefore: Int
    ): String

    /**
     * Retrofit URL-encodes the dayDate text before inserting it, so characters such as "/" cannot
     * split the path.
     */
    @GET("readability/v1/user/{pid}/child/{chid}/dashboard/{dayDate}/details")
    suspend fun getDayReport(
        @Path("pid") userId: Long,
        @Path("chid") childId: Long,
        @Path("dayDate") dayDate: String
    ): String

    /**
     * The question segment is always 0, so only the ids vary between calls.
     */
    @GET("readability/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/comprehension/question/0")
    suspend fun getQuestion(
        @Path("pid") userId: Long,
        @Path("chid") childId: Long,
        @Path("bid") bookId: Long,
        @Path("bcid") chapterId: Long
    ): String

    @POST("readability/children/{chid}/comprehension/0")
    suspend fun postAnswer(
        @Path("chid") childId: Long,
        @Body answerRequestModel: ComprehensionAnswerRequestModel
    ): String

    /**
     * Retrofit does not care about parameter order; the map may hold null values, and the two ids
     * fill {chid} and {log}.
     */
    @POST("readability/v2/children/{chid}/log/{log}")
    suspend fun uploadLogData(
        @Body requestParamArr: HashMap<String, Any?>,
        @Path("chid") chid: Long,
        @Path("log") log: Long
    ): String

    @POST("readability/user/{pid}/issue")
    suspend fun postVttIssue(
        @Path("pid") pid: Long,
        @Body requestParam: VttIssueInfos
    ): String

    /**
     * Six ids fill the six path segments in turn, ending with attemptId in {attempt}.
     */
    @GET("readability/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/page/{pageid}/attempt/{attempt}")
    suspend fun getBookData(
        @Path("pid") userId: Long,
        @Path("chid") childId: Long,
        @Path("bid") bookId: Long,
        @Path("bcid") chapterId: Long,
        @Path("pageid") pageId: Long,
        @Path("attempt") attemptId: Long
    ): String
}
