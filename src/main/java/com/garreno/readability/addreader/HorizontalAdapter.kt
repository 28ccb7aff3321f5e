/*
 * Shows a horizontal row of BaseItem entries as either round or rectangular year chips and keeps
 * one of them marked as selected. A tap from onBindViewHolder goes through onItemClicked, which
 * reports the position to OnItemClick, clears every isSelected flag, sets the tapped one and
 * redraws the whole list. Selection lives in the items' isSelected flags, and selectedPosition
 * only remembers the last tapped position. The isRoundItem flag, fixed at construction, decides
 * both which layout is inflated and which view holder the bind step casts to.
 */
package com.garreno.readability.addreader

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.addreader.model.BaseItem

class HorizontalAdapter(
    val context: Context, private var itemsList: ArrayList<BaseItem>,
    private val listener: OnItemClick, private val isRoundItem: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts at -1, which no row has, so the first tap on any row always goes through.
     */
    private var selectedPosition=-1

    interface OnItemClick {
        fun onItemClick(newPosition: Int)
    }


    /**
     * The listener hears the new position before the flags change, so it runs before the redraw.
     */
    fun onItemClicked(position: Int) {
        listener.onItemClick(position)
        for (item in itemsList) {
            item.isSelected = false
        }
        itemsList[position].isSelected = true
        notifyDataSetChanged()
    }

    /**
     * Moves the selection mark like a tap but never calls the listener, so code can preselect a
     * row without a callback; a position outside the list throws.
     */
    fun setSelection(position: Int) {
        for (item in itemsList) {
            item.isSelected = false
        }
        itemsList[position].isSelected = true
        notifyDataSetChanged()
    }

    fun updateList(list: ArrayList<BaseItem>) {
        itemsList = list
        notifyDataSetChanged()
    }


    /**
     * viewType is ignored: with one adapter-wide flag, every holder in a list has the same type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (isRoundItem) {
            val view = LayoutInflater.from(context)
                .inflate(
                    R.layout.item_circle,
                    parent, false
                )
            CircleViewHolder(view)
        } else {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.child_years_item, parent, false)
            YearViewHolder(view)
        }


    }

    override fun getItemCount(): Int = itemsList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (isRoundItem) {
            (holder as CircleViewHolder).bind(itemsList[position])
        } else {
            (holder as YearViewHolder).bind(itemsList[position])
        }
        // The lambda captures the position from bind time, and tapping the row that is already
        // selected does nothing.
        holder.itemView.setOnClickListener {
            if (position == selectedPosition) {
                return@setOnClickListener
            }
            selectedPosition = position
            onItemClicked(position)
        }
    }

    class YearViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: BaseItem) {
            itemView.background = ContextCompat.getDrawable(
                itemView.context,
                if (item.isSelected) R.drawable.bg_rect_round_vibrant else R.drawable.bg_white_rectangle_rounded
            )
            // Content of exactly "11" is shown as "11+"; any other value is shown as is.
            itemView.findViewById<TextView>(R.id.child_year).text = if (item.content == "11") item.content + "+" else
                item.content
            itemView.findViewById<TextView>(R.id.child_year).setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (item.isSelected) R.color.white else R.color.novel_black
                )
            )
            // Both text views flip to white on the vibrant background and back to novel_black when
            // deselected.
            itemView.findViewById<TextView>(R.id.item_type).setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (!item.isSelected) R.color.novel_black else R.color.white
                )
            )

        }
    }

    class CircleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: BaseItem) {
            itemView.background = ContextCompat.getDrawable(
                itemView.context,
                if (item.isSelected) R.drawable.bg_round_vibrant_blue else R.drawable.bg_rounded_white
            )
            itemView.findViewById<TextView>(R.id.child_year).text = item.content
            // The match ignores case, so content such as "Pre-K" or "PRE" gets 16sp text.
            if(item.content.contains("pre",true)) {
                itemView.findViewById<TextView>(R.id.child_year).setTextSize(TypedValue.COMPLEX_UNIT_SP,16f)
            }
            itemView.findViewById<TextView>(R.id.child_year).setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (item.isSelected) R.color.white else R.color.novel_black
                )
            )

        }
    }
}
