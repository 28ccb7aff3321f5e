/*
 * Lists the parent dashboard walkthrough. The dialog turns the constants into pages in declaration
 * order, so reordering them reorders both the pages and the dots.
 */
package com.garreno.readability.onboarding.dialogonboarding

import com.garreno.readability.R

enum class ParentDashboardSteps(override val iconResource: Int, override val description: String) :
    DialogSteps {
    /**
     * The read-to-me flag removes none of these constants, so the dashboard dialog always shows
     * all seven.
     */
    ADD_READER(
        R.drawable.ic_add_reader_step,
        "Tap here to add a reader. You can add up to 3 reader profiles."
    ),
    CHILD_MODE(
        R.drawable.ic_top_toogle,
        "Use the toggle button to switch between Parent Mode and Reading Mode."
    ),
    CHART(
        R.drawable.ic_card_chart_with_data,
        "Keep track of your child\u2019s reading and comprehension progress in customizable time periods here."
    ),
    BOTTOM_CONTROLS(
        R.drawable.ic_bottom_control_step,
        "Tap on each icon to track your child\u2019s progress in Time Spent Reading, Accuracy, Comprehension, and Fluency."
    ),
    READING_REPORT(
        R.drawable.ic_reading_report_step,
        "Get an in-depth look at the books your child has read. This includes Time Spent Reading, Comprehension, Accuracy, and Fluency for each book."
    ),
    NOTIFICATIONS(
        R.drawable.ic_notifications_step,
        "Tap on the bell icon to see the latest notifications."
    ),
    /**
     * SETTINGS is last, so its page hides skip and its next arrow closes the dialog.
     */
    SETTINGS(
        R.drawable.ic_settings_step,
        "Tap on the settings icon to access or change your account information and reading settings."
    )
}
