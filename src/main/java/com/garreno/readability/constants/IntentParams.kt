/*
 * Defines string keys as compile-time constants in a companion object, so callers reach them as
 * IntentParams.NAME without an instance. Kotlin inlines const values into each caller, so sender
 * and receiver match on the text itself and must both use the same constant. The values mix
 * snake_case and camelCase and often differ from the constant name; for example, SHOW_END holds
 * shouldShowEnd.
 */
package com.garreno.readability.constants

class IntentParams {
    companion object {
        const val EMAIL = "user_email"
        const val IS_EPUB_BOOK = "isEpubBook"
        const val BOOK_ID = "book_id"
        const val MODE = "mode"
        const val SETTINGS_CHANGED = "settingsChanged"
        const val ACTION_RESPONSE = "action_response"
        const val SUBSCRIPTION_STATUS = "statusResponse"
        const val HAS_BOOK_PROMPT = "hasBookPrompt"
        const val IS_BEFORE_PAYWALL = "isBeforePaywall"
        const val FROM_DELETE = "fromDelete"
        const val PLAYBACK_SPEED = "playback_speed"
        const val CHILD_BOOKS = "child_books"
        const val CURRENT_BADGE_ID = "current_badge_id"
        const val STARS_COUNT = "stars_count"
        const val IS_STORY_TIME = "is_story_time"
        const val CHILD_NAME = "childName"
        /**
         * This value is lower-case reader_id, while AppConstants.READER_ID holds upper-case
         * READER_ID, so the two keys do not match.
         */
        const val READER_ID = "reader_id"
        const val CREDIT_CARD_URL = "creditCardUrl"
        const val SHOULD_LEVEL_UP = "shouldLevelUp"
        const val ACCURACY_VALUE = "accuracy_value"
        const val BOOK_NAME = "book_name"
        const val CHILD_ID = "childId"
        const val EPUB_CONFIG = "epubConfig"
        const val REFERRER = "referrer"
        const val CHECK_SUBSCRIPTION = "checkSubscription"
        const val EPUB_PATH = "epubPath"
        const val WEB_VIEW_URL = "webViewUrl"
        const val QUESTION_RESPONSE = "questionResponse"
        const val END_DATE = "end_date"
        const val EXCLUDE_DAYS = "excludeDays"
        const val START_DATE = "start_date"
        const val READING_MODE = "reading_mode"
        const val CLICK_ACTION = "clickAction"
        const val VIDEO_TUTORIAL_URL = "videoTutorialUrl"
        const val CHILD_REPORT = "child_report"
        /**
         * This holds paylessModel, while PreferenceConstants.PAYLESS_MODEL holds payless_model.
         */
        const val PAYLESS_MODEL = "paylessModel"
        const val READER = "reader"
        const val HAS_COMPREHENSION = "has_comprehension"
        /**
         * Every value in this object is distinct, so reader and readers are separate keys.
         */
        const val READERS = "readers"
        const val CANCEL_OFFER_INFO = "cancelOffer"
        const val FREE_TRIAL_DAYS = "free_trial_days"
        const val SHOULD_GET_QUESTIONS = "should_get_questions"
        const val FONT_SIZE = "font_size"
        const val SHOW_ANIMATION = "show_animation"
        const val EPUB_NAME = "epubName"
        const val FROM_PARENT_DASHBOARD = "from_parent_dashboard"
        const val SHOW_END = "shouldShowEnd"
        /**
         * The value carries a _flag suffix, so it differs from PreferenceConstants.COMPREHENSION,
         * which holds plain comprehension.
         */
        const val COMPREHENSION = "comprehension_flag"
        /**
         * Differs from PreferenceConstants.TALSANO_EVENT ("talsano_event"); the two are not
         * interchangeable.
         */
        const val TALSANO_EVENT = "talsanoEvent"
        const val BOOK_RESPONSE_MODEL = "bookResponseModel"
    }
}
