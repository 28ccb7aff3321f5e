/*
 * Holds string key constants in a companion object, plus PREFERENCE_NAME, whose upper-case value
 * stands apart from the rest. If these keys address persisted data, changing a value leaves
 * entries saved under the old text unreachable, even when the constant name stays the same.
 * Several names and values disagree; for example, MARKET_FIT_WAS_COMPLETED holds
 * market_fit_was_showed, so match on the value.
 */
package com.garreno.readability.core.constants

class PreferenceConstants {
    companion object {
        /**
         * The constant is named ChildId, but its key text is SelectedKidId.
         */
        const val ChildId = "SelectedKidId"
        const val UserId = "UserId"
        /**
         * This holds payless_model, not the camelCase paylessModel of IntentParams.PAYLESS_MODEL.
         */
        const val PAYLESS_MODEL = "payless_model"
        const val UserToken = "UserToken"
        const val LOGGED_BEFORE = "loggedBefore"
        const val BOOKS_INDICATIONS_FLAG = "booksIndicationsFlag"
        const val BOOKS_READ = "booksRead"
        const val WRONG_WORDS_COUNT = "wrongWordsCount"
        const val TTS_PLAYBACK_SPEED = "ttsPlaybackSpeed"
        const val IS_SCHOOL_LOGIN = "isSchoolLogin"
        const val HAS_NEW_NOTIFICATIONS = "hasNewNotifications"
        const val IS_DEVICE_REGISTERED = "isDeviceRegistered"
        const val NEEDS_RESTORE = "needsRestore"
        const val PUSH_TOKEN = "pushToken"
        const val IS_PHONE_NUMBER_SET = "isPhoneNumberSet"
        const val NOTIFICATION_HOUR = "notificationHour"
        const val LAST_TALSANO_RESET = "last_talsano_reset"
        const val AUTOMATIC_SIZE = "automaticSize"
        const val TEXT_SIZE = "textSize"
        const val PAYLESS_SHOW_DATE = "last_date_payless_showed"
        const val DASHBOARD_COACH  = "dashboardCoach"
        const val RATING_SURVEY_LAST_SHOWED  = "rating_survey_last_showed"
        const val MARKET_FIT_WAS_COMPLETED = "market_fit_was_showed"
        const val MARKET_FIT_LAST_SHOWED = "market_fit_last_showed"
        const val BOOK_HOME_COACH = "bookHomeCoach"
        const val PROGRESS_TIME = "progress_time"
        const val SPEECH_ACCURACY = "speechAccuracy"
        const val NOTIFICATION_ID = "notificationId"
        const val READING_COACH = "readingOnboarding"
        const val WAS_JOURNEY_BUTTON_CLICKED= "wasJourneyButtonClicked"
        const val NOTIFICATION_LIST = "notificationsList"
        /**
         * This has the same value as KEEN_HASH below, so both constants address one entry, and a
         * write through either replaces what the other reads.
         */
        const val COMPREHENSION: String = "comprehension"
        const val LAST_PAGE = "lastPage"
        const val SUBSCRIPTION_TRIAL_END_DATE = "subscription_trial_end_date"
        const val IS_IN_TRIAL_PERIOD = "is_in_trial_period"
        const val DOWNLOAD_ID = "download_id"
        const val IS_LOGGING_ENABLED = "is_logging_enabled"
        const val READING_CONFIG = "reading_config"
        const val READING_LOGS = "reading_logs"
        const val LOGS_CONFIG = "logs_config"
        const val AUDIO_TIMEOUT = "audio_timeout"
        /**
         * This holds subscriptionStatus, while IntentParams.SUBSCRIPTION_STATUS holds
         * statusResponse.
         */
        const val SUBSCRIPTION_STATUS = "subscriptionStatus"
        const val PREFERENCE_NAME = "READABILITY_APP_PREFERENCES"
        const val NOTIFICATION_ALARM = "notificationAlarm"
        const val VTT_PROMPTS = "vttPrompts"
        const val SHOW_LINK_SCREEN = "showLinkScreen"
        const val KEEN_HASH = "comprehension"
        const val TALSANO_EVENT = "talsano_event"
        const val CHILD_LOGIN_ID = "child_login_id"
        /**
         * The value selected_color leaves out the word background that the constant name carries.
         */
        const val SELECTED_BACKGROUND_COLOR = "selected_color"
        const val SELECTED_FONT = "selected_font"
    }
}
