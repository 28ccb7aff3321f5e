/*
 * Hosts a horizontal list of per-day report bars fed by ChartAdapter, plus five axis labels.
 * updateChart stores the data; filterByType records the chart type. Both recompute the axis step
 * before handing data or the type to the adapter, so labels and bar scale stay in step. Type 1
 * uses a fixed step of 20; the other types size the step from the largest value of that type.
 */
package com.garreno.readability.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.garreno.readability.R
import com.garreno.readability.parentmode.ChartAdapter
import com.garreno.readability.parentmode.model.ItemReportModel
import kotlinx.android.synthetic.main.chart_layout.view.*

class ChildChart(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private var adapter = ChartAdapter(context)
    private var currentList: ArrayList<ItemReportModel> = arrayListOf()
    private var selectedType = 0

    init {
        View.inflate(context, R.layout.chart_layout, this)
        days_statistics_list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        days_statistics_list.adapter = adapter
    }

    fun updateChart(list: ArrayList<ItemReportModel>) {
        currentList = list
        // Runs before the empty check, but returns early on an empty list, so the labels keep
        // their previous values.
        setChartLimitsByType(selectedType)
        if (list.isEmpty()) {
            no_data_container.visibility = View.VISIBLE
            adapter.showEmptyListView()
            return
        }
        no_data_container.visibility = View.GONE
        adapter.setDaysList(list)
    }

    fun filterByType(type: Int) {
        selectedType = type
        setChartLimitsByType(selectedType)
        adapter.setViewType(type)
    }

    private fun setChartLimitsByType(type: Int) {
        if (currentList.isEmpty()) return

        when (type) {
            // A fixed step of 20 puts the top label at 100.
            1 -> setLimitsWithStep(20)
            else -> {
                setLimitsWithStep(getDurationStep(type))
            }
        }
    }

    // True if any item has a positive comp value; an empty list gives false.
    fun hasComprehensionValues(): Boolean {
        currentList.forEach { currentModel ->
            if (currentModel.comp > 0) return true
        }

        return false
    }

    // Step for five chart lines, derived from the largest value of the chart type
    private fun getDurationStep(chartType: Int): Int {
        var max = 0
        currentList.forEach {
            val value = when (chartType) {
                0 -> it.duration
                2 -> it.comp
                // Uses the larger of the two speed values so that neither bar goes past the scale.
                3 -> if (it.wpm > it.wpmtotal) it.wpm else it.wpmtotal
                4 -> it.storytimeduration
                else -> 0
            }

            max = if (value > max) value else max
        }

        // Because step * 5 is always greater than max, the tallest bar fits. Example: max 47 gives
        // 9 + 1 = 10, with a top of 50; max 0 gives a step of 1.
        return max / 5 + 1
    }

    private fun setLimitsWithStep(step: Int) {
        first_line.text = (step * 1).toString()
        second_line.text = (step * 2).toString()
        third_line.text = (step * 3).toString()
        fourth_line.text = (step * 4).toString()
        fifth_line.text = (step * 5).toString()

        // The adapter gets the top of the scale, not the step.
        adapter.setLimitByType(step * 5)
    }


}
