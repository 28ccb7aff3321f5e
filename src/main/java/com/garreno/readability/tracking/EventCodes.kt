/*
 * Defines the string event names used for tracking. The codes are grouped into account and
 * purchase steps, reader mode, parent mode, general events and deep links. Most values are
 * complete event names, but a few end in an underscore and serve as prefixes. Because these
 * strings are what gets recorded, changing a value splits its history under a new name.
 */
package com.garreno.readability.tracking

class EventCodes {
    /**
     * Declaring these as const val in a companion object lets callers refer to them as
     * EventCodes.NAME without making an instance, and each use is inlined at compile time.
     */
    companion object {
        /**
         * Each constant name differs from its value in casing, and sometimes in wording too, so
         * search for the string value when tracing where an event is sent.
         */
        const val LOGIN_EVENT = "login"
        const val START_TRIAL = "start_trial"
        const val SHOPPING_CART = "shopping_cart"
        const val COMPLETE_REGISTRATION = "registration"

        const val READER_MODE = "reader_mode"
        const val READER_SELECTED = "reader_selected"
        const val READER_LIBRARY_VIEW = "reader_library_view"
        const val READER_READING = "reader_reading"
        const val READER_COMPREHENSION = "reader_comprehension"
        const val READER_VOCAB_VIEW = "reader_vocab_view"
        const val READER_VOCAB_ADD_WORD = "reader_vocab_add_word"
        const val READER_BOOK_COMPLETE = "reader_book_complete"
        const val READER_SETTING_CHANGE = "reader_setting_change"
        const val READER_COMPREHENSION_HELP_TAKEN = "reader_comprehension_help_taken"
        const val READER_READING_SWIPE_USED = "reader_reading_swipe_used"
        /**
         * The value reader_moved_up_level does not match the constant name LEVEL_UP, so a search
         * for level_up will not find it.
         */
        const val LEVEL_UP = "reader_moved_up_level"
        /**
         * Only these three cancel rebuttal codes, and the credit card paywall code below, carry an
         * _android suffix inside the value itself.
         */
        const val CANCEL_REBUTTAL_START = "cancel_rebuttal_start_android"
        const val CANCEL_REBUTTAL_ERROR = "cancel_rebuttal_error_android"
        const val CANCEL_REBUTTAL_SUCCESS = "cancel_rebuttal_success_android"

        // Parent mode
        const val PARENT_MODE = "parent_mode"
        /**
         * All parent mode codes share the parent_mode_ prefix, and the menu entries add menu_ to
         * it.
         */
        const val PARENT_MODE_MENU_NOTIFICATIONS = "parent_mode_menu_notifications"
        const val PARENT_MODE_MENU_CHANGE_PASSWORD = "parent_mode_menu_change_password"
        const val PARENT_MODE_MENU_PERSONAL_DETAILS = "parent_mode_menu_personal_details"
        const val PARENT_MODE_MENU_HOW_TO_USE = "parent_mode_menu_how_to_use"
        const val PARENT_MODE_MENU_FAQ = "parent_mode_menu_faq"
        const val PARENT_MODE_MENU_CONTACT = "parent_mode_menu_contact"
        const val PARENT_MODE_MENU_SUBSCRIPTION = "parent_mode_menu_subscription"
        const val PARENT_MODE_MENU_SUBSCRIPTION_CANCEL_START = "parent_mode_menu_subscription_cancel_start"
        const val PARENT_MODE_MENU_SUBSCRIPTION_CANCEL_COMPLETE = "parent_mode_menu_subscription_cancel_complete"
        const val PARENT_MODE_MENU_PRIVACY_POLICY = "parent_mode_menu_privacy_policy"
        const val PARENT_MODE_MENU_TNC = "parent_mode_menu_tnc"
        const val PARENT_MODE_MENU_LOGOUT = "parent_mode_menu_logout"
        const val PARENT_MODE_READING_REPORT_VIEW = "parent_mode_reading_report_view"
        const val PARENT_MODE_KPI_VIEW_STORY_TIME = "parent_mode_kpi_view_story_time"
        const val PARENT_MODE_KPI_VIEW_WPM = "parent_mode_kpi_view_wpm"
        const val PARENT_MODE_KPI_VIEW_ACCURACY = "parent_mode_kpi_view_accuracy"
        const val PARENT_MODE_KPI_VIEW_COMPREHENSION = "parent_mode_kpi_view_comprehension"
        const val PARENT_MODE_KPI_VIEW_DURATION = "parent_mode_kpi_view_duration"
        const val PARENT_MODE_READER_SETTING_CHANGE = "parent_mode_reader_setting_change"
        const val PARENT_MODE_READER_SELECTED = "parent_mode_reader_selected"
        const val PARENT_MODE_DATE_FILTER = "parent_mode_date_filter"

        // General Events
        const val SURVEY_POPUP = "survey_popup_"
        /**
         * This value and the one below end with an underscore, so on their own they are incomplete
         * names that need a suffix joined to them.
         */
        const val PURCHASE_STARTED = "purchase_started_"
        const val PAYWALL_SHOWED = "paylesstrial_paywall_"
        const val CREDIT_CARD_PAYWALL_SHOWED = "paywall_shown_cc_inapp_android"

        // Deep Link
        const val DEEP_LINK_BASE_CODE = "deep_link_"
    }
}
