/*
 * Holds relative endpoint paths as string constants; none has a leading slash or a host.
 * Placeholders in braces carry names that match values in APIConstants, such as {pid} with pid,
 * {chid} with chid and {bid} with bid, so the two sides must change together. Some paths fix a
 * number in place instead, and two end with a question mark so that query text can follow.
 */
package com.garreno.readability.core.constants

class URLConstants {
    companion object {
        const val GET_SUBSCRIPTION_OFFER = "agent/v1/{pid}/offer/{offerId}/mobile"
        const val COMP_GPT = "chat"
        const val CUSTOMER_REGISTER_DEVICE = "customers/{pid}/devices"
        const val EXTEND_FREE_TRIAL = "agent/{pid}/payless/trial/extend/7"
        /**
         * The final 7 is fixed in the path, and no placeholder lets a caller choose another value.
         */
        const val RESTORE = "agent/{pid}/payless/trial/restore"
        const val CUSTOMER_UNREGISTER_DEVICE = "customers/{pid}/devices/{device_id}"
        const val CUSTOMER_EVENT = "readability/user/{pid}/track/event"
        /**
         * The {pqid} placeholder matches APIConstants.NOTIFICATION_ID, whose value is pqid.
         */
        const val SET_AS_READ = "agent/{pid}/notifications/{pqid}/notificationread"
        /**
         * These Me paths carry no user or child placeholder, so nothing in the path itself selects
         * the reader.
         */
        const val STARS_EARNED = "v1/API/Star/Me"
        const val BOOK_ACTION_COMPLETED = "v1/API/Star/Complete-Action/Book/Me"
        const val BOOK_INFO = "readability/v1/book/{bid}"
        const val READER_BADGE = "v1/API/Badge/Me"
        const val READER_JOURNEY = "v1/API/Journey/Me"
        const val BOOKS_READ = "v1/API/BookRead/Me"
        const val GET_SUBSCRIPTION_STATUS = "users/v1/agent/{pid}/profile"
        const val GET_GLOBAL_VOCABULARY = "readability/globalvocabulary/child/{chid}"
        /**
         * The trailing question mark leaves the path ready for query text, such as the
         * APIConstants LIBRARY_ keys.
         */
        const val GET_LIBRARY_BOOKS = "readability/user/{pid}/child/{chid}/library?"
        /**
         * Page index 0 and page size 10 are fixed in the path text, so changing either means
         * editing this constant.
         */
        const val GET_NOTIFICATIONS = "agent/{pid}/notifications/compact/pageindex/0/pagesize/10/filter/none"
        const val GET_PAYMENT_STATUS = "readability/v1/user/{pid}/realtimepaymentstatus"
        const val GET_UPDATE_NOTIFICATION_SETTINGS = "agent/{pid}/notifications/settings"
        const val SPEECH_TO_TEXT = "v2/speech-to-text"
        const val GET_CANCEL_REBUTTAL_INFO = "agent/{pid}/cancel/rebuttal/android"
        const val CANCEL_SUBSCRIPTION = "agent/{pid}/subscriptions/{subscriptionId}/cancel"
        const val ACCEPT_OFFER_WEB = "agent/{pid}/v1/web/offer"
        const val GET_WORDS_BY_BOOK = "readability/word/-/child/{chid}/book/{bid}"
        /**
         * The {word} placeholder matches APIConstants.WORD, and GET_WORD, ADD_UPDATE_WORD and
         * REMOVE_WORD all take it.
         */
        const val GET_WORD = "readability/word/{word}/book/{bid}"
        const val ADD_UPDATE_WORD = "readability/word/{word}/child/{chid}/book/{bid}"
        const val GET_CUSTOM_REPORT = "readability/v1/user/{pid}/child/{chid}/dashboard?"
        const val GET_REMOTE_CONFIG = "v1/API/GetRemoteConfig"
        const val SET_REMOTE_CONFIG = "v1/API/SetRemoteConfig"
        const val DELETE_REMOTE_CONFIG = "v1/API/DeleteRemoteConfig"
        const val LOGIN = "users/authenticate"
        /**
         * This uses a literal 0 where every other path starting with agent/ has {pid}.
         */
        const val GET_SUBSCRIBED_USER = "agent/0/paymentstatus"
        /**
         * The {weekReport} placeholder matches APIConstants.WEEK_BEFORE, whose value is
         * weekReport.
         */
        const val GET_WEEKLY_REPORT = "readability/user/{pid}/child/{chid}/dashboard/{weekReport}"
        const val GET_DAY_REPORT = "readability/v1/user/{pid}/child/{chid}/dashboard/{dayDate}/details"
        const val RECORD = "readability/user/{pid}/record"
        const val SIGN_UP = "users/signup/agent"
        const val GET_USER = "users/{userId}"
        const val POST_PROFILE = "user/profile"
        const val SAVE_TRANSACTION = "agent/{pid}/paymentinfo/mobile"
        const val GET_USER_V1 = "users/v1/agent/{userId}/profile"
        const val GET_USER_CHILD_LOGIN_V1 = "users/v1/agent/{userId}/children/{chid}/profile"
        const val FORGOT_PASSWORD = "users/forgotpassword"
        const val REMOVE_WORD = "readability/word/{word}/child/{chid}/delete"
        const val SOCIAL_SING_IN = "users/agent/signin/social"
        const val SOCIAL_UPDATE_TOKEN = "users/agent/{userId}/social/token/update"
        /**
         * This path ends in a fixed question/0 segment, while GET_QUESTION_V1 has no trailing
         * question segment.
         */
        const val GET_QUESTION = "readability/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/comprehension/question/0"
        const val GET_QUESTION_V1 = "readability/v3/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/comprehension"
        /**
         * Its last placeholder is named 0, whereas POST_ANSWER_V2 has a literal 0 at that spot.
         */
        const val POST_ANSWER = "readability/children/{chid}/comprehension/{0}"
        const val POST_ANSWER_V2 = "readability/v2/children/{chid}/comprehension/0"
        const val POST_LOG_DATA = "readability/v2/children/{chid}/log/{log}"
        /**
         * This is a file name rather than a route, though it is still relative like the paths.
         */
        const val COMP_EXTRA = "comp-dataset.json"
        const val COMP_CHAT_HISTORY =
            "v1/API/BookRead/SaveChildrenComprehensionLogAI"
        const val GET_BOOK_DATA =
            "readability/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/page/{pageid}/attempt/{attempt}"
        const val GET_BOOK_DATA_V1 =
            "readability/v2/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/page/{pageid}/attempt/{attempt}"
        /**
         * The {userId} placeholder matches APIConstants.userId, and GET_READER_LIST, REMOVE_READER
         * and DELETE_ACCOUNT all take it.
         */
        const val GET_READER_LIST = "readability/v1/user/{userId}/child/{chid}"
        const val REMOVE_READER = "readability/user/{userId}/children/{chid}/remove"
        const val ADD_READER = "readability/v1/children/{chid}"
        const val DELETE_ACCOUNT = "readability/deleteaccount/{userId}"
        const val LOGS = "logs"
        const val VTT_ISSUE = "readability/user/{pid}/issue"
        const val LOGGING_CONFIG = "users/{pid}/config"
        const val RECORDINGS = "recordings"
    }
}
