/*
 * Draws one bar row per day in a RecyclerView, and every row shares the single view type set by
 * setViewType. Comprehension and words-per-minute use a two-part bar layout. Every other type uses
 * a single-bar layout whose color and value depend on the type. Rows start as seven placeholder
 * days, which setDaysList replaces and showEmptyListView restores. Bar values are scaled against
 * max, which setLimitByType sets without redrawing, so set it before swapping the data or type.
 */
package com.garreno.readability.parentmode

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.parentmode.model.ItemReportModel
import com.garreno.readability.ui.customviews.ChartCompoundLine
import com.garreno.readability.ui.customviews.ChartLine

class ChartAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Limit that duration, story time, comprehension and words-per-minute values are scaled
     * against to give a 0–100 progress; accuracy ignores it.
     */
    private var max = 50
    /**
     * Should be one of the companion constants, since it picks both the layout and the model field
     * each row shows.
     */
    private var currentViewType: Int = 0
    private var daysList: ArrayList<ItemReportModel> = mockChartData()

    companion object {
        const val DURATION = 0
        const val ACCURACY = 1
        const val COMPREHENSION = 2
        const val WORDS_MINUTE = 3
        const val STORY_TIME = 4
    }

    /**
     * The list is stored by reference and is not copied, so later changes by the caller show up on
     * the next bind.
     */
    fun setDaysList(list: ArrayList<ItemReportModel>) {
        daysList = list
        notifyDataSetChanged()
    }

    fun showEmptyListView() {
        daysList = mockChartData()
        notifyDataSetChanged()
    }

    fun setViewType(viewType: Int) {
        currentViewType = viewType
        notifyDataSetChanged()
    }

    /**
     * Every position reports the same type, so switching it and notifying makes RecyclerView build
     * holders of the matching class for all rows.
     */
    override fun getItemViewType(position: Int): Int {
        return currentViewType
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            COMPREHENSION, WORDS_MINUTE -> {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.item_chart_comprehension, parent, false)
                ComprehensionChartViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_chart_accuracy, parent, false)
                ChartViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return daysList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            // The cast depends on onCreateViewHolder mapping exactly these two types to
            // ComprehensionChartViewHolder and every other type to ChartViewHolder.
            holder.itemViewType == WORDS_MINUTE || holder.itemViewType == COMPREHENSION -> {
                (holder as ComprehensionChartViewHolder).bind(daysList[position], max)
            }
            else -> {
                (holder as ChartViewHolder).bind(daysList[position], max)
            }
        }
    }

    /**
     * Seven weekday placeholders with only the day name set, so an empty report still shows a full
     * week of empty bars.
     */
    private fun mockChartData(): ArrayList<ItemReportModel> {
        val models: ArrayList<ItemReportModel> = arrayListOf()
        models.apply {
            add(ItemReportModel(dayofweek = "Sun"))
            add(ItemReportModel(dayofweek = "Mon"))
            add(ItemReportModel(dayofweek = "Tue"))
            add(ItemReportModel(dayofweek = "Wed"))
            add(ItemReportModel(dayofweek = "Thu"))
            add(ItemReportModel(dayofweek = "Fri"))
            add(ItemReportModel(dayofweek = "Sat"))
        }
        return models
    }

    /**
     * Zero is ignored and the previous limit kept, which stops the bind methods from dividing by
     * zero. No notify is issued, so the new limit only appears when rows are next bound.
     */
    fun setLimitByType(max: Int) {
        if (max == 0) return
        this.max = max
    }

    class ChartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(model: ItemReportModel, max: Int) {
            itemView.findViewById<TextView>(R.id.day_name).text = model.dayofweek
            when (itemViewType) {
                DURATION -> {
                    itemView.findViewById<ChartLine>(R.id.day_duration)
                        .setLineColor(R.color.graceful_pink)
                    // Converted to a share of max, for example duration 25 with the default max 50
                    // gives 25 * 100 / 50 = 50.
                    itemView.findViewById<ChartLine>(R.id.day_duration).setProgress(
                        model.duration * 100 / max
                    )
                }
                ACCURACY -> {
                    itemView.findViewById<ChartLine>(R.id.day_duration)
                        .setLineColor(R.color.blazing_yellow)
                    // Accuracy is passed through as is, without dividing by max.
                    itemView.findViewById<ChartLine>(R.id.day_duration).setProgress(
                        model.accuracy.toInt()
                    )
                }
                STORY_TIME -> {
                    itemView.findViewById<ChartLine>(R.id.day_duration).setLineColor(R.color.novel)
                    itemView.findViewById<ChartLine>(R.id.day_duration).setProgress(
                        model.storytimeduration * 100 / max
                    )
                }
                else -> itemView.findViewById<ChartLine>(R.id.day_duration).setProgress(0)
            }
        }
    }

    class ComprehensionChartViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(model: ItemReportModel, max: Int) {
            itemView.findViewById<ChartCompoundLine>(R.id.day_words_minute)
                .setSecondaryLineColor(
                    if (itemViewType == COMPREHENSION) R.color.vibrant_blue else R.color.cheerful_blue
                )
            itemView.findViewById<ChartCompoundLine>(R.id.day_words_minute)
                .setMainLineColor(R.color.white)
            // The main bar shows the part value and the secondary bar shows the rest up to the
            // total, both scaled by max, for example comp 30, comptotal 40 and max 50 give 60 and
            // 20.
            itemView.findViewById<ChartCompoundLine>(R.id.day_words_minute).setMainProgress(
                (if (itemViewType == COMPREHENSION) model.comp else model.wpm) * 100 / max
            )
            itemView.findViewById<ChartCompoundLine>(R.id.day_words_minute).setSecondaryProgress(
                ((if (itemViewType == COMPREHENSION) model.comptotal else model.wpmtotal) -
                    if (itemViewType == COMPREHENSION) model.comp else model.wpm) * 100 / max
            )
            itemView.findViewById<TextView>(R.id.day_name).text = model.dayofweek
        }
    }
}
