/*
 * Feeds a RecyclerView from a list of book reports in which a null entry stands for a loading row.
 * getItemViewType picks a book or progress row from that null check, and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder loads the cover, routes clicks to the listener
 * and shows a download icon for EPUB books with no saved preference string under their id.
 * onViewRecycled resets book rows before reuse.
 */
package com.garreno.readability.booklibrary

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.garreno.readability.R
import com.garreno.readability.core.utils.PicassoUtil
import com.garreno.readability.home.bookreport.BookReportModel
import com.garreno.readability.infra.preferences.PrefsConfig

class BooksAdapter(
    val context: Context,
    private val listener: OnBookClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // A null entry stands for the loading row
    private var items = ArrayList<BookReportModel?>(0)

    /**
     * Appends after whatever is already present, a loader row included, and redraws every row.
     */
    fun addItems(list : List<BookReportModel>){
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun addLoader() {
        items.add(null)
        // Index size - 1 is the null just appended: with 20 books it is inserted at 20.
        notifyItemInserted(items.size.minus(1))
    }

    fun removeLoader() {
        // Drops the last entry whatever it is, so it must follow addLoader with nothing appended
        // since; throws on an empty list.
        items.removeAt(items.size.minus(1))
        // After removal the size equals the removed index: with 20 books plus a loader, index 20
        // goes and size becomes 20.
        notifyItemRemoved(items.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Unknown view types fall back to a book row.
        return when (viewType) {
            ITEM_TYPE -> BookViewHolder(
                LayoutInflater.from(context).inflate(R.layout.book_item_view, parent, false)
            )

            PROGRESS_TYPE -> ProgressViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_progress_row, parent, false)
            )

            else -> BookViewHolder(
                LayoutInflater.from(context).inflate(R.layout.book_item_view, parent, false)
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] != null) ITEM_TYPE else PROGRESS_TYPE
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is BookViewHolder) {
            holder.recycle()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BookViewHolder) {
            // Null positions get PROGRESS_TYPE, so a null here only returns without binding.
            val model = (items[position] as BookReportModel?) ?: return
            holder.itemView.setOnClickListener { listener.onBookClick(model) }
            PicassoUtil.populateUrlImage(
                model.imageUrl,
                R.drawable.ic_new_book_placeholder,
                holder.bookImage
            )
            val bookReport: String? =
                PrefsConfig.getString(
                    model.bookId.toString()
                )
            // This only ever sets VISIBLE; recycle() is what sets it back to GONE.
            if (bookReport.isNullOrEmpty() && model.isEpub) {
                holder.bookDownloadLabel.visibility = View.VISIBLE
            }
        }
    }

    class BookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bookImage: ImageView = itemView.findViewById(R.id.book_image)
        val bookDownloadLabel: ImageView = itemView.findViewById(R.id.download_image_view)

        fun recycle() {
            // Called from onViewRecycled: passes no URL with the placeholder and hides the
            // download icon so the next bind starts fresh.
            PicassoUtil.populateUrlImage(null, R.drawable.ic_new_book_placeholder, bookImage)
            bookDownloadLabel.visibility = View.GONE
        }
    }

    class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * Returned by getItemViewType and matched in onCreateViewHolder.
         */
        const val ITEM_TYPE = 0
        const val PROGRESS_TYPE = 1
    }

    interface OnBookClickListener {
        fun onBookClick(book: BookReportModel)
    }
}
