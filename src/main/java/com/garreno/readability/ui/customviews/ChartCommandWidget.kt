/*
 * A row of chart-selector icons that acts like a radio group: a click on an icon selects it,
 * clears the others through deselectViews and reports a ChartCommand to the registered listener.
 * Story-time mode, switched by setStoryTimeVisibility, blocks duration, accuracy and
 * words-per-minute clicks and dims four icons to half alpha. In that mode comprehension only
 * accepts clicks once enableComprehension has raised its alpha back to 1. Clicks made before
 * setOnClicksListener still change selection but reach no one. Reading-report taps go to a
 * separate callback.
 */
package com.garreno.readability.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.garreno.readability.R
import com.garreno.readability.ui.utils.ViewUtils
import kotlinx.android.synthetic.main.chart_command_widget.view.*

class ChartCommandWidget(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var listener: ChartCommandListener? = null
    // Read by the click handlers, so it must be set before any selection logic in
    // setStoryTimeVisibility runs.
    private var isStoryTimeShowed = false

    init {
        View.inflate(context, R.layout.chart_command_widget, this)
        // Duration starts selected, the same state the non-story-time branch of
        // setStoryTimeVisibility restores.
        duration_icon.isSelected = true

        story_time_icon.setOnClickListener {
            // Clicking the icon that is already selected does nothing, so the listener is never
            // told twice about the same chart.
            if (story_time_icon.isSelected) {
                return@setOnClickListener
            }

            story_time_icon.isSelected = true
            deselectViews(arrayOf(comprehension_icon, accuracy_icon, words_minute_icon, duration_icon))
            listener?.onChartCommandClick(ChartCommand.STORY_TIME_CHART)
        }

        duration_icon.setOnClickListener {
            // While story time is shown, duration cannot be picked even though its icon is still
            // visible.
            if (duration_icon.isSelected || isStoryTimeShowed) {
                return@setOnClickListener
            }
            duration_icon.isSelected = true
            deselectViews(arrayOf(comprehension_icon, accuracy_icon, words_minute_icon))
            listener?.onChartCommandClick(ChartCommand.DURATION_CHART)
        }

        comprehension_icon.setOnClickListener {
            if (comprehension_icon.isSelected) {
                return@setOnClickListener
            }

            // While story time is shown, comprehension stays dimmed until it is enabled
            if (isStoryTimeShowed && comprehension_icon.alpha != 1f) return@setOnClickListener

            comprehension_icon.isSelected = true
            deselectViews(arrayOf(duration_icon, accuracy_icon, words_minute_icon, story_time_icon))
            listener?.onChartCommandClick(ChartCommand.COMPREHENSION_CHART)
        }

        accuracy_icon.setOnClickListener {
            if (accuracy_icon.isSelected || isStoryTimeShowed) {
                return@setOnClickListener
            }

            accuracy_icon.isSelected = true
            deselectViews(arrayOf(comprehension_icon, duration_icon, words_minute_icon))
            listener?.onChartCommandClick(ChartCommand.ACCURACY_CHART)
        }

        words_minute_icon.setOnClickListener {
            if (words_minute_icon.isSelected || isStoryTimeShowed) {
                return@setOnClickListener
            }

            words_minute_icon.isSelected = true
            deselectViews(arrayOf(comprehension_icon, accuracy_icon, duration_icon))
            listener?.onChartCommandClick(ChartCommand.WORDS_MINUTE_CHART)
        }

        reading_report_container.setOnClickListener {
            listener?.onReadingReportClick()
        }
    }

    // Each call resets the selection and notifies the listener, even if the visibility did not
    // change.
    fun setStoryTimeVisibility(isVisible: Boolean) {
        isStoryTimeShowed = isVisible

        story_time_container.visibility = if (isVisible) View.VISIBLE else View.GONE

        if (isVisible) {
            story_time_icon.isSelected = true
            deselectViews(arrayOf(duration_icon, comprehension_icon, accuracy_icon, words_minute_icon))
            val imageViews = arrayOf(duration_icon, comprehension_icon, accuracy_icon, words_minute_icon)
            // Half alpha marks the icons as inactive; for comprehension the click handler compares
            // this alpha against 1f.
            ViewUtils.setViewsAlpha(imageViews as Array<View>, 0.5f)
            listener?.onChartCommandClick(ChartCommand.STORY_TIME_CHART)
        } else {
            duration_icon.isSelected = true
            val imageViews = arrayOf(duration_icon, comprehension_icon, accuracy_icon, words_minute_icon)
            // Restoring alpha to 1 also re-enables comprehension clicks for the next time story
            // time is shown.
            ViewUtils.setViewsAlpha(imageViews as Array<View>, 1f)
            deselectViews(arrayOf(comprehension_icon, accuracy_icon, words_minute_icon))
            listener?.onChartCommandClick(ChartCommand.DURATION_CHART)
        }
    }

    fun setOnClicksListener(listener: ChartCommandListener) {
        this.listener = listener
    }

    private fun deselectViews(views: Array<ImageView>) {
        for (view in views) {
            view.isSelected = false
        }
    }

    // Only raises comprehension's alpha. Passing false leaves the current alpha unchanged, so an
    // icon that was dimmed stays dimmed.
    fun enableComprehension(hasComprehensionValues: Boolean) {
        if (hasComprehensionValues) {
            comprehension_icon.alpha = 1f
        }
    }

    enum class ChartCommand {
        STORY_TIME_CHART,
        DURATION_CHART,
        ACCURACY_CHART,
        COMPREHENSION_CHART,
        WORDS_MINUTE_CHART
    }

    interface ChartCommandListener {
        fun onChartCommandClick(chartCommand: ChartCommand)
        fun onReadingReportClick()
    }
}
