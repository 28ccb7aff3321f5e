/*
 * Declares the Retrofit HTTP contract for account, vocabulary, book, comprehension, log, remote
 * config, report, library, reward, notification, subscription and device calls, with one annotated
 * suspend method per endpoint. Retrofit turns each annotation into a request: @Path values fill
 * the braces in the relative URL, @Query values are appended as query parameters, and @Body
 * objects are serialized by the converter of the Retrofit instance that builds it. Every method
 * returns retrofit2.Response, so callers check the status code and read the body themselves, and
 * no state is kept between calls. Several endpoints come in pairs: the older form returns a raw
 * String and the newer form returns a typed model.
 */
package com.garreno.readability.infra.api

import com.garreno.readability.accountinfo.UserProfile
import com.garreno.readability.booklibrary.LibraryBooksModel
import com.garreno.readability.comprehension.model.ComprehensionHistoryRequestModel
import com.garreno.readability.core.data.model.daystatus.DayStatusModel
import com.garreno.readability.core.data.model.response_model.BookInfoModel
import com.garreno.readability.core.data.model.response_model.BookResponseContainerModel
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.apiservices.basemodel.DummyObject
import com.garreno.readability.infra.refactoredrepo.DeleteBody
import com.garreno.readability.login.model.SocialLoginUser
import com.garreno.readability.notifications.NotificationsResponseModel
import com.garreno.readability.notifications.settings.NotificationSettingsModel
import com.garreno.readability.notifications.settings.NotificationSettingsResponse
import com.garreno.readability.parentmode.model.CustomReportModel
import com.garreno.readability.reading.comprehension.model.ComprehensionAnswerRequestModel
import com.garreno.readability.reading.comprehension.model.ComprehensionQuestionResponse
import com.garreno.readability.reading.comprehension.model.PostAnswerFeedbackResponse
import com.garreno.readability.reading.congrats.BookActionRequest
import com.garreno.readability.reading.congrats.BookActionResponse
import com.garreno.readability.reading.model.LogDataResponse
import com.garreno.readability.settings.resetpassword.PostProfileModel
import com.garreno.readability.settings.subscription.model.PaymentStatusModel
import com.garreno.readability.starsandbadges.model.BadgeResponseModel
import com.garreno.readability.starsandbadges.model.BooksReadRequestModel
import com.garreno.readability.starsandbadges.model.JourneyDataModel
import com.garreno.readability.starsandbadges.model.ReadBooksResponseModel
import com.garreno.readability.starsandbadges.model.ReaderBadgesRequestModel
import com.garreno.readability.starsandbadges.starsearned.EarnedStarsResponseModel
import com.garreno.readability.subscription.model.CancelRebuttalInfoModel
import com.garreno.readability.subscription.model.SaveTransactionRequestModel
import com.garreno.readability.subscription.model.SubscriptionOfferResponse
import com.garreno.readability.subscription.model.SubscriptionStatusResponse
import com.garreno.readability.subscription.model.UserOfferModel
import com.garreno.readability.tracking.CustomerDeviceModel
import com.garreno.readability.tracking.CustomerEventModel
import com.garreno.readability.tracking.RemoteConfigModel
import com.garreno.readability.vocabulary.VocabWordInfo
import com.garreno.readability.vocabulary.VocabularyResponse

import java.util.HashMap

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime from these annotations. Because each method
 * suspends and returns Response, an HTTP error status arrives as a non-successful Response instead
 * of an exception. Network and body-conversion failures still throw into the calling coroutine.
 */
interface ApiServiceRef {

    /**
     * Request fields come from an untyped map, so only the server checks key names and value
     * types. The reply body is returned as a String, not a model.
     */
    @POST("users/forgotpassword")
    suspend fun forgotPassword(@Body requestParamArr: HashMap<String, Any>): Response<String>

    /**
     * Shares the users/authenticate endpoint with updateSocialToken, so the two calls differ only
     * in the map entries the caller supplies.
     */
    @POST("users/authenticate")
    suspend fun login(@Body requestParamArr: HashMap<String, Any>): Response<String>

    /**
     * Sends exactly the same kind of request as login, so a change to that path affects both
     * methods.
     */
    @POST("users/authenticate")
    suspend fun updateSocialToken(@Body requestParamArr: HashMap<String, Any>): Response<String>

    /**
     * Unlike the other sign-in calls, this one decodes the reply into SocialLoginUser.
     */
    @POST("users/agent/signin/social")
    suspend fun loginWithSocial(@Body requestParamArr: HashMap<String, Any>): Response<SocialLoginUser>

    /**
     * Uses the same URL pattern as getUser but takes a Long id and decodes the reply as
     * SubscriptionStatusResponse, so one profile endpoint is read through two models.
     */
    @GET("users/v1/agent/{pid}/profile")
    suspend fun getSubscriptionStatus(@Path("pid") parentId: Long): Response<SubscriptionStatusResponse>

    /**
     * Takes an Int id, so ids outside Int range cannot be passed here, while getSubscriptionStatus
     * accepts a Long for the same path slot.
     */
    @GET("users/v1/agent/{userId}/profile")
    suspend fun getUser(@Path("userId") userId: Int): Response<UserProfile>

    /**
     * Mixes an Int user id with a Long child id in one path.
     */
    @GET("users/v1/agent/{userId}/children/{chid}/profile")
    suspend fun getUserChildLogin(
        @Path("userId") userId: Int,
        @Path("chid") childId: Long
    ): Response<UserProfile>

    @POST("users/signup/agent")
    suspend fun signUp(@Body requestParamArr: HashMap<String, Any>): Response<String>

    /*----------------------------------------- vocabulary -----------------------------------------*/
    @POST("readability/word/{word}/child/{chid}/book/{bid}")
    suspend fun addUpdateVocabWord(
        @Path("word") word: String,
        @Path("chid") childId: Int,
        @Path("bid") bookId: Int
    ): Response<BaseResponseModel>

    /**
     * Returns the child's vocabulary across all books, whereas getWordsByBook is limited to one
     * book.
     */
    @GET("readability/globalvocabulary/child/{chid}")
    suspend fun getGlobalVocabulary(@Path("chid") childId: Int): Response<VocabularyResponse>

    /**
     * The word is a path segment that Retrofit percent-encodes, because encoded is left false, so
     * spaces or slashes in it stay inside one segment. The lookup is keyed by book only and
     * includes no child id.
     */
    @GET("readability/word/{word}/book/{bid}")
    suspend fun getWordFromVocab(
        @Path("word") word: String,
        @Path("bid") bookId: Int
    ): Response<VocabWordInfo>

    /**
     * Puts a literal "-" in the word slot instead of a real word, which asks for this child's
     * words in this book. The result still decodes as a single VocabWordInfo.
     */
    @GET("readability/word/-/child/{chid}/book/{bid}")
    suspend fun getWordsByBook(
        @Path("chid") childId: Int,
        @Path("bid") bookId: Int
    ): Response<VocabWordInfo>

    /**
     * Deletion is a POST to a path ending in /delete rather than an HTTP DELETE, and it removes
     * the word for the child without naming a book.
     */
    @POST("readability/word/{word}/child/{chid}/delete")
    suspend fun removeWordFromVocab(
        @Path("word") word: String,
        @Path("chid") childId: Int
    ): Response<BaseResponseModel>

    /*--------------------------------------- book and comprehension ------------------------------*/
    @GET("readability/v1/book/{bid}")
    suspend fun getBookInfo(@Path("bid") bookId: Long): Response<BookInfoModel>

    /**
     * Raw-String form of the page fetch. getBookDataV1 sends the same six ids to the v2 path and
     * decodes the reply into BookResponseContainerModel.
     */
    @GET("readability/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/page/{pageid}/attempt/{attempt}")
    suspend fun getBookData(
        @Path("pid") userId: Long,
        @Path("chid") childId: Long,
        @Path("bid") bookId: Long,
        @Path("bcid") chapterId: Long,
        @Path("pageid") pageId: Long,
        @Path("attempt") attemptId: Long
    ): Response<String>

    /**
     * The V1 suffix does not match the URL, which uses v2. All six ids are Long and fill the path
     * in the order shown.
     */
    @GET("readability/v2/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/page/{pageid}/attempt/{attempt}")
    suspend fun getBookDataV1(
        @Path("pid") userId: Long,
        @Path("chid") childId: Long,
        @Path("bid") bookId: Long,
        @Path("bcid") chapterId: Long,
        @Path("pageid") pageId: Long,
        @Path("attempt") attemptId: Long
    ): Response<BookResponseContainerModel>

    /**
     * The question index is fixed at 0 in the path, so this call can only ask for that one
     * question, and it returns the reply as a raw String.
     */
    @GET("readability/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/comprehension/question/0")
    suspend fun getQuestion(
        @Path("pid") userId: Long,
        @Path("chid") childId: Long,
        @Path("bid") bookId: Long,
        @Path("bcid") chapterId: Long
    ): Response<String>

    /**
     * Despite the V1 name, the path is the v3 comprehension endpoint, has no question index, and
     * the reply is typed as ComprehensionQuestionResponse.
     */
    @GET("readability/v3/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/comprehension")
    suspend fun getQuestionV1(
        @Path("pid") userId: Long,
        @Path("chid") childId: Long,
        @Path("bid") bookId: Long,
        @Path("bcid") chapterId: Long
    ): Response<ComprehensionQuestionResponse>

    /*--------------------------------------- reading comprehension -------------------------------*/
    @POST("readability/children/{chid}/comprehension/0")
    suspend fun postAnswer(
        @Path("chid") childId: Long,
        @Body answerRequestModel: ComprehensionAnswerRequestModel
    ): Response<String>

    /**
     * Sends the same body as postAnswer but to the v2 path, and decodes the reply into
     * PostAnswerFeedbackResponse. Both paths end in a fixed 0 after comprehension/.
     */
    @POST("readability/v2/children/{chid}/comprehension/0")
    suspend fun postAnswerV1(
        @Path("chid") childId: Long,
        @Body answerRequestModel: ComprehensionAnswerRequestModel
    ): Response<PostAnswerFeedbackResponse>

    /**
     * Needs only the parent id; the path names no child or book.
     */
    @GET("readability/user/{pid}/record")
    suspend fun getRecordStatus(@Path("pid") pid: Long): Response<BaseResponseModel>

    /*--------------------------------------------------logs-------------------------------------------------*/

    @POST("readability/v2/children/{chid}/log/{log}")
    suspend fun uploadLogData(
        @Body requestParamArr: HashMap<String, Any>,
        @Path("chid") chid: Long,
        @Path("log") log: Long
    ): Response<LogDataResponse>

    /**
     * The VttIssueInfos body has its own pid field, and nothing here ties it to the path pid, so
     * the two values can differ.
     */
    @POST("readability/user/{pid}/issue")
    suspend fun postVttIssue(
        @Path("pid") pid: Long,
        @Body requestParam: VttIssueInfos
    ): Response<String>

    /*-----------------------------------------remote config-----------------------------------------------*/
    @POST("v1/API/GetRemoteConfig")
    suspend fun getRemoteConfig(
        @Body dummy: DummyObject
    ): Response<Any>

    /**
     * Get, set and delete all use POST, and only this call sends real data. All three return an
     * untyped body (Any) that callers must inspect themselves.
     */
    @POST("v1/API/SetRemoteConfig")
    suspend fun setRemoteConfig(
        @Body data: RemoteConfigModel
    ): Response<Any>

    /**
     * Uses the same DummyObject body type as getRemoteConfig, so the two requests differ only in
     * their path.
     */
    @POST("v1/API/DeleteRemoteConfig")
    suspend fun deleteRemoteConfig(
        @Body dummy: DummyObject
    ): Response<Any>

    /*-----------------------------------------reports-----------------------------------------------*/
    @GET("readability/user/{pid}/child/{chid}/dashboard/{weekReport}")
    suspend fun getWeeklyReport(
        @Path("pid") userId: Long,
        @Path("chid") childId: Long,
        @Path("weekReport") weekBefore: Int
    ): Response<String>

    /**
     * The relative URL ends in "?", and Retrofit adds startdate, enddate and aggregate as query
     * parameters after it. The strings are sent as given, so the caller is responsible for their
     * format.
     */
    @GET("readability/v1/user/{pid}/child/{chid}/dashboard?")
    suspend fun getCustomReport(
        @Path("pid") userId: Long,
        @Path("chid") childId: Long,
        @Query("startdate") startDate: String,
        @Query("enddate") endDate: String,
        @Query("aggregate") aggregate: String
    ): Response<CustomReportModel>

    /**
     * The day is a String path segment that Retrofit percent-encodes, so a date containing slashes
     * becomes %2F instead of extra path levels.
     */
    @GET("readability/v1/user/{pid}/child/{chid}/dashboard/{dayDate}/details")
    suspend fun getDayReport(
        @Path("pid") userId: Long,
        @Path("chid") childId: Long,
        @Path("dayDate") dayDate: String,
    ): Response<DayStatusModel>

    /*-----------------------------------------Library-----------------------------------------------*/
    @GET("readability/user/{pid}/child/{chid}/library?")
    suspend fun getLibraryBooks(
        @Path("pid") userId: Long,
        @Path("chid") childId: Long,
        @Query("page") page: Int,
        @Query("filter") filter: String,
        @Query("pagesize") pageSize: Int,
        @Query("format") bookFormat: String
    ): Response<LibraryBooksModel>

    /*-----------------------------------stars and badges--------------------------------------------*/
    @POST("v1/API/Star/Me")
    suspend fun getEarnedStars(
        @Body readerBadgesRequestModel: ReaderBadgesRequestModel
    ): Response<EarnedStarsResponseModel>

    /**
     * Like the other v1/API/.../Me calls, the path carries no user id, so all request data goes in
     * the body model.
     */
    @POST("v1/API/Star/Complete-Action/Book/Me")
    suspend fun getBookActionRewards(
        @Body requestModel: BookActionRequest
    ): Response<BookActionResponse>

    @POST("v1/API/BookRead/Me")
    suspend fun getReadBooks(
        @Body requestModel: BooksReadRequestModel
    ): Response<ReadBooksResponseModel>

    /**
     * getEarnedStars, getCurrentBadge and getReaderJourneySummary all send a
     * ReaderBadgesRequestModel and differ only in path and reply type.
     */
    @POST("v1/API/Badge/Me")
    suspend fun getCurrentBadge(
        @Body readerBadgesRequestModel: ReaderBadgesRequestModel
    ): Response<BadgeResponseModel>

    @POST("v1/API/Journey/Me")
    suspend fun getReaderJourneySummary(
        @Body readerBadgesRequestModel: ReaderBadgesRequestModel
    ): Response<JourneyDataModel>

    /*----------------------------------notifications----------------------------------------------*/
    @GET("agent/{pid}/notifications/compact/pageindex/0/pagesize/10/filter/none")
    suspend fun getNotifications(@Path("pid") userId: Long): Response<NotificationsResponseModel>

    /**
     * Marks a notification as read with a GET, so the request has no body. The reply uses the same
     * model as the notification list.
     */
    @GET("agent/{pid}/notifications/{pqid}/notificationread")
    suspend fun setNotificationRead(
        @Path("pid") userId: Long,
        @Path("pqid") notificationId: Long,
    ): Response<NotificationsResponseModel>

    @GET("agent/{pid}/notifications/settings")
    suspend fun getNotificationSettings(@Path("pid") userId: Long): Response<NotificationSettingsResponse>

    /**
     * Posts the settings and gets back the same response type that getNotificationSettings
     * returns.
     */
    @POST("agent/{pid}/notifications/settings")
    suspend fun postNotificationSettings(
        @Path("pid") userId: Long,
        @Body model: NotificationSettingsModel
    ): Response<NotificationSettingsResponse>

    /*---------------------------------------------Subcription/payment-----------------------------*/
    @GET("agent/{pid}/cancel/rebuttal/android")
    suspend fun getCancelRebuttalInfo(@Path("pid") parentId: Long): Response<CancelRebuttalInfoModel>

    /**
     * countryCode is sent as the cc query parameter after the path, and both ids are Long.
     */
    @GET("agent/v1/{pid}/offer/{offerId}/mobile")
    suspend fun getSubscriptionOffer(
        @Path("pid") parentId: Long,
        @Path("offerId") offerId: Long,
        @Query("cc") countryCode: String
    ): Response<SubscriptionOfferResponse>

    @POST("agent/{pid}/v1/web/offer")
    suspend fun acceptWebOffer(
        @Path("pid") parentId: Long,
        @Body userOfferModel: UserOfferModel
    ): Response<BaseResponseModel>


    /**
     * Records a mobile payment for the parent; the reply comes back as a String for the caller to
     * interpret.
     */
    @POST("agent/{pid}/paymentinfo/mobile")
    suspend fun saveTransaction(
        @Path("pid") parentId: Long,
        @Body requestModel: SaveTransactionRequestModel
    ): Response<String>

    @GET("agent/{pid}/payless/trial/restore")
    suspend fun restore(
        @Path("pid") pid: Long
    ): Response<BaseResponseModel>

    /**
     * The 7 is fixed in the path, so this method cannot ask for any other extension length.
     */
    @GET("agent/{pid}/payless/trial/extend/7")
    suspend fun extendFreeTrial(
        @Path("pid") userId: Long
    ): Response<BaseResponseModel>

    /**
     * subscriptionId is a String, unlike the numeric ids elsewhere, and is percent-encoded into
     * the path.
     */
    @POST("agent/{pid}/subscriptions/{subscriptionId}/cancel")
    suspend fun cancelSubscription(
        @Path("pid") parentId: Long,
        @Path("subscriptionId") subscriptionId: String
    ): Response<String>

    /**
     * Takes no arguments; the path has a literal 0 where other agent calls put the parent id.
     */
    @GET("agent/0/paymentstatus")
    suspend fun getSubscribedUser(): Response<String>

    @GET("readability/v1/user/{pid}/realtimepaymentstatus")
    suspend fun getPaymentStatus(@Path("pid") parentId: Long): Response<PaymentStatusModel>

    /*----------------------------------comprehension chat-------------------------------*/
    @POST("v1/API/BookRead/SaveChildrenComprehensionLogAI")
    suspend fun postCompChat(@Body chatModel: ComprehensionHistoryRequestModel): Response<BaseResponseModel>

    /**
     * Uses PUT on the device collection. unregisterDevice is its counterpart and deletes
     * customers/{pid}/devices/{device_id}.
     */
    @PUT("customers/{pid}/devices")
    suspend fun registerDevice(
        @Path("pid") userId: Long,
        @Body device: CustomerDeviceModel
    ): Response<Any>

    /**
     * The Kotlin pid fills the {pid} path segment, while userId is sent as a separate pid query
     * parameter. The same name therefore appears twice in the request, and nothing requires the
     * two values to match.
     */
    @POST("readability/user/{pid}/track/event")
    suspend fun postTrackingEvent(
        @Path("pid") pid: Long,
        @Query("pid") userId: Long,
        @Body eventData: CustomerEventModel,
    ): Response<Any>

    /**
     * The device id is a String path segment that Retrofit percent-encodes.
     */
    @DELETE("customers/{pid}/devices/{device_id}")
    suspend fun unregisterDevice(
        @Path("pid") userId: Long,
        @Path("device_id") deviceId: String
    ): Response<Any>

    /**
     * Account deletion is a POST with a DeleteBody rather than an HTTP DELETE.
     */
    @POST("readability/deleteaccount/{userId}")
    suspend fun deleteAccount(
        @Path("userId") userId: Long,
        @Body deleteBody: DeleteBody
    ): Response<BaseResponseModel>

    /**
     * Unlike most calls here, the path carries no user id.
     */
    @POST("user/profile")
    suspend fun postProfileChanges(
        @Body profileModel: PostProfileModel
    ): Response<BaseResponseModel>
}
