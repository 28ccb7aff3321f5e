/*
 * Shows book reports as cover images in a RecyclerView and reports taps through two callbacks
 * supplied by the caller. setItems swaps in a whole new list and rebinds every row.
 * onBindViewHolder loads the cover and attaches listeners that read the model at the bound
 * position. Lifting the finger calls itemSelection and the click calls itemClick, so a normal tap
 * fires both.
 */
package com.garreno.readability.home.books

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.core.utils.PicassoUtil
import com.garreno.readability.home.bookreport.BookReportModel

class ReadBooksAdapter(val itemClick: (position: Int, model: BookReportModel) -> Unit, val itemSelection: (bookReportModel: BookReportModel) -> Unit) : RecyclerView.Adapter<ReadBooksAdapter.ItemViewHolder>() {
    private var items: List<BookReportModel> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.book_item, parent, false)

        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position])
        // The position is fixed when the row is bound, and setItems keeps it in step with the list
        // by rebinding all rows.
        holder.itemView.setOnClickListener { itemClick(position, items[position]) }
        // Touches are not consumed, so taps still reach the click listener; a finger lift also
        // selects the item.
        holder.itemView.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                itemSelection(items[position])
            }
            false
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setItems(newItems: List<BookReportModel>) {
        this.items = newItems
        // No diff is computed, so every visible row is redrawn even when only a few items changed.
        notifyDataSetChanged()
    }

    fun getItem(position: Int): BookReportModel {
        return items[position]
    }

    class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: BookReportModel) {
            val imageUrl = item.imageUrl
            PicassoUtil.populateUrlImage(
                imageUrl,
                R.drawable.shadow_bg,
                view.findViewById<ImageView>(R.id.book_image)
            )
        }
    }

}
