/*
 * Names request field and path parameter keys as compile-time string constants; only the text
 * matters, whatever the casing of each constant name. Several values double as placeholder names
 * in URLConstants paths, such as pid, chid and bcid. A value here and the matching braces there
 * must therefore agree exactly, including case.
 */
package com.garreno.readability.core.constants

class APIConstants {
    companion object {
        const val attemptId = "attemptId"
        /**
         * The value pageid differs from pageId below only in case, and URLConstants uses the
         * lower-case {pageid}.
         */
        const val pageid = "pageid"
        const val log = "log"
        const val blid = "blid"
        const val userId = "userId"
        /**
         * This has the same text as ATTEMPT further down, so either constant yields the key
         * attempt.
         */
        const val attempt = "attempt"
        const val clid = "clid"
        const val pid = "pid"
        const val chapterId = "chapterId"
        const val childId = "childId"
        const val pageId = "pageId"
        const val score = "score"
        const val readtext = "readtext"
        const val EPUB_PROGRESS = "ePubBookProgress"
        const val CHAPTER_NAME = "ePubChapterTitle"
        const val bookId = "bookId"
        const val seconds = "seconds"
        /**
         * Shares the value page with LIBRARY_PAGE.
         */
        const val PAGE = "page"
        const val minutes = "minutes"
        /**
         * This holds startDate, while START_DATE holds startdate, and END_DATE and BOOK_END_DATE
         * likewise differ only in case.
         */
        const val BOOK_START_DATE = "startDate"
        const val END_DATE = "enddate"
        const val agenttype = "agenttype"
        const val emailaddress = "emailaddress"
        const val lastname = "lastname"
        const val firstname = "firstname"
        const val company = "company"
        const val device = "device"
        const val START_DATE = "startdate"
        const val SOURCE_ID = "sid"
        const val DEVICE_ID = "device_id"
        const val CAMPAING_ID = "cid"
        const val LIBRARY_BOOK_FORMAT = "format"
        const val LIBRARY_PAGE_SIZE = "pagesize"
        const val LIBRARY_FILTER_TEXT = "filter"
        const val LIBRARY_PAGE = "page"
        /**
         * The value pqid is the placeholder used in URLConstants.SET_AS_READ.
         */
        const val NOTIFICATION_ID = "pqid"
        const val wnew = "wnew"
        const val wskip = "wskip"
        const val COMPREHENSION_LOG_ID = "comprehensionLogId"
        const val wcpm = "wcpm"
        const val DAY_DATE = "dayDate"
        const val chid = "chid"
        const val COUNTRY_CODE = "cc"
        const val PASSWORD = "password"
        const val bid = "bid"
        const val bcid = "bcid"
        const val ATTEMPT = "attempt"
        const val AGGREGATE = "aggregate"
        const val BOOK_END_DATE = "endDate"
        const val ANSWER_MODEL = "answerdetails"
        const val SUBSCRIPTION_ID = "subscriptionId"
        const val REFERRER = "referrer"
        const val READING_MODE = "readingmode"
        const val OFFER_ID = "offerId"
        const val SAVE_REQUEST_MODEL = "saveRequestModel"
        const val BOOK_QUESTION_ID = "bqid"
        const val DEVICE_DETAILS = "devicedetails"
        const val EXTEND_DAYS = "extend_days"
        const val VTT_ISSUE = "vtt_issue"
        const val WORD = "word"
        const val devicepage = "devicepage"
        const val done = "done"
        /**
         * Holds weekReport, the placeholder name in URLConstants.GET_WEEKLY_REPORT.
         */
        const val WEEK_BEFORE = "weekReport"
        const val BOOKMARK = "bookmark"
    }
}
