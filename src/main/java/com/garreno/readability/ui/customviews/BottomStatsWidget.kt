/*
 * Inflates bottom_stats_widget into itself. Each updateStats call writes five value and title
 * pairs from a WeekReportsModel: each value is the number's toString joined to its unit by
 * withUnit, and each title is the model's text or a string resource. Nothing is cached, so every
 * call overwrites all ten TextViews.
 */
package com.garreno.readability.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.parentmode.model.WeekReportsModel

/**
 * The parent dashboard's figures for the chosen period: reading time, story time, comprehension,
 * accuracy and words per minute, each under the server's title (or a default label when the title
 * is empty).
 */
class BottomStatsWidget(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        View.inflate(context, R.layout.bottom_stats_widget, this)
    }

    /**
     * Call on the main thread, after the init block has inflated the layout, because setStat finds
     * every TextView by id inside this widget.
     */
    fun updateStats(stats: WeekReportsModel) {
        setStat(R.id.stat_duration_value, R.id.stat_duration_title,
            withUnit(stats.duration.toString(), stats.durationmeasurementunit), stats.durationtitle, R.string.duration_text)
        setStat(R.id.stat_story_time_value, R.id.stat_story_time_title,
            withUnit(stats.storytime.toString(), stats.storytimemeasurementunit), stats.storytimetitle, R.string.story_time_text)
        setStat(R.id.stat_comprehension_value, R.id.stat_comprehension_title,
            withUnit(stats.comp.toString(), stats.compmeasurementunit), stats.comptitle, R.string.comprehension_text)
        setStat(R.id.stat_accuracy_value, R.id.stat_accuracy_title,
            withUnit(stats.accuracy.toString(), stats.accuracymeasurementunit), stats.accuracytitle, R.string.accuracy_text)
        setStat(R.id.stat_wpm_value, R.id.stat_wpm_title,
            withUnit(stats.wpm.toString(), stats.wpmmeasurementunit), stats.wpmtitle, R.string.words_minute_text)
    }

    // "%" sticks to the number ("87%"); other units follow after a space ("12 min").
    private fun withUnit(value: String, unit: String): String = when {
        // An empty unit leaves the bare number: wpm 42 with no unit shows as "42".
        unit.isEmpty() -> value
        unit == "%" -> value + unit
        else -> "$value $unit"
    }

    private fun setStat(valueId: Int, titleId: Int, value: String, title: String, defaultTitle: Int) {
        findViewById<TextView>(valueId).text = value
        // ifEmpty replaces only an empty title; a blank one, such as a single space, is shown as
        // it is.
        findViewById<TextView>(titleId).text = title.ifEmpty { context.getString(defaultTitle) }
    }
}
