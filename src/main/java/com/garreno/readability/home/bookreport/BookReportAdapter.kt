/*
 * Feeds a RecyclerView with read-book entries, each bound as a card showing cover, title, start
 * and end times and reading statistics. The displayed list allows null entries: a null marks a
 * loading row, which getItemViewType maps to a progress holder, while real entries get
 * BookReportViewHolder. setBooksList and addNewBooks rebuild the displayed list from the
 * accumulated originalList, and addLoader and removeLoader add and drop the trailing null around a
 * page load. Binding hides each statistic whose value is missing or zero.
 */
package com.garreno.readability.home.bookreport

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.booklibrary.BooksAdapter
import com.garreno.readability.core.utils.PicassoUtil
import com.garreno.readability.starsandbadges.model.ReadBookModel
import java.text.SimpleDateFormat

class BookReportAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Displayed rows; a null entry is the loading placeholder, so the size can exceed the number
     * of books by one.
     */
    private var booksList: List<ReadBookModel?> = emptyList()
    /**
     * Every book loaded so far, with no placeholder; addNewBooks appends here and copies the
     * result to booksList.
     */
    private var originalList: List<ReadBookModel?> = emptyList()

    companion object {
        // View type codes returned by getItemViewType and read by onCreateViewHolder.
        const val ITEM_TYPE = 0
        const val PROGRESS_TYPE = 1
    }

    class BookReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        companion object {
            /**
             * Pattern for incoming timestamps, with a literal T between date and time and no zone
             * or fraction of a second.
             */
            private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
        }

        fun bind(model: ReadBookModel) {

            PicassoUtil.populateUrlImage(
                model.bookImageUrl, R.drawable.ic_new_book_placeholder,
                itemView.findViewById<ImageView>(R.id.book_cover)!!,
            )

            itemView.findViewById<TextView>(R.id.book_title).text = model.bookName

            val dateText = itemView.findViewById<TextView>(R.id.book_start_time_date)
            val hourText = itemView.findViewById<TextView>(R.id.book_start_time_hour)
            processDateAndShow(dateText, hourText, model.startTime)

            // Holders are recycled, so every container is made visible again before the checks
            // below hide the ones this model lacks.
            itemView.findViewById<LinearLayout>(R.id.reading_container).visibility = View.VISIBLE
            itemView.findViewById<LinearLayout>(R.id.story_time_container).visibility = View.VISIBLE
            itemView.findViewById<LinearLayout>(R.id.accuracy_container).visibility = View.VISIBLE
            itemView.findViewById<LinearLayout>(R.id.comprehension_container).visibility = View.VISIBLE
            itemView.findViewById<LinearLayout>(R.id.reading_speed_container).visibility = View.VISIBLE

            if (model.duration != null && model.duration == 0) {
                itemView.findViewById<LinearLayout>(R.id.reading_container).visibility =
                    View.GONE
            }

            if (model.storyTimeDuration != null && model.storyTimeDuration == 0) {
                itemView.findViewById<LinearLayout>(R.id.story_time_container).visibility = View.GONE
            } else if (model.storyTimeDuration == null) {
                itemView.findViewById<LinearLayout>(R.id.story_time_container).visibility =
                    View.GONE
            }

            if (model.duration != null && model.duration == 0) {
                itemView.findViewById<LinearLayout>(R.id.reading_container).visibility = View.GONE
            } else if (model.duration == null) {
                itemView.findViewById<LinearLayout>(R.id.reading_container).visibility =
                    View.GONE
            }

            // Only an exact 0f hides accuracy; a value such as 85.0 is later shown as 85.0%.
            if (model.accuracy == 0f) {
                itemView.findViewById<LinearLayout>(R.id.accuracy_container).visibility = View.GONE
            }

            if (model.comprehension == "0/0") {
                itemView.findViewById<LinearLayout>(R.id.comprehension_container).visibility = View.GONE
            }

            // Texts are set whatever the visibility, which the checks above have already settled.
            itemView.findViewById<TextView>(R.id.book_duration).text = model.duration.toString() + "m"
            itemView.findViewById<TextView>(R.id.book_story_time).text = model.storyTimeDuration.toString() + "m"
            itemView.findViewById<TextView>(R.id.book_comprehension).text = model.comprehension
            itemView.findViewById<TextView>(R.id.book_accuracy).text = model.accuracy.toString() + "%"

            val dateTextEndTime = itemView.findViewById<TextView>(R.id.book_end_time_date)
            val hourTextEndTime = itemView.findViewById<TextView>(R.id.book_end_time_hour)
            processDateAndShow(dateTextEndTime, hourTextEndTime, model.endTime)

            // A null or zero speed hides its container and writes 0 to the text.
            if (model.speed != null && model.speed != 0) {
                itemView.findViewById<TextView>(R.id.book_words_speed).text = model.speed.toString()
            } else if(model.speed == null || model.speed == 0) {
                itemView.findViewById<LinearLayout>(R.id.reading_speed_container).visibility =
                    View.GONE
                itemView.findViewById<TextView>(R.id.book_words_speed).text = 0.toString()
            }

            if (model.arScore != null && model.arScore != 0f) {
                itemView.findViewById<LinearLayout>(R.id.ar_score_container).visibility =
                    View.VISIBLE
                // toInt truncates, so a score of 3.7 shows as 3.
                itemView.findViewById<TextView>(R.id.ar_score_text).text = model.arScore.toInt().toString()
            } else {
                itemView.findViewById<LinearLayout>(R.id.ar_score_container).visibility = View.GONE
            }

            // Show Lexile level if available
            if (model.lexileLevelEnd != null && model.lexileLevelStart != null && 
                model.lexileLevelStart!! > 0 && model.lexileLevelEnd!! > 0) {
                // Both ends must be present and positive; for 400 and 600 the text reads 400 -
                // 600.
                itemView.findViewById<LinearLayout>(R.id.lexile_level_container).visibility =
                    View.VISIBLE
                itemView.findViewById<TextView>(R.id.lexile_level_text).text = 
                    "${model.lexileLevelStart} - ${model.lexileLevelEnd}"
            } else {
                itemView.findViewById<LinearLayout>(R.id.lexile_level_container).visibility = View.GONE
            }
        }

        /**
         * Fills the date view as MM/dd and the hour view as h:mm aaa from a timestamp in
         * DATE_FORMAT, hiding both when the timestamp is null.
         */
        private fun processDateAndShow(dateView: TextView, hourView: TextView, date: String?) {
            if (date == null) {
                hourView.visibility = View.GONE
                dateView.visibility = View.GONE
                return
            }
            hourView.visibility = View.VISIBLE
            dateView.visibility = View.VISIBLE
            val readableDate = SimpleDateFormat(DATE_FORMAT)
            // Lenient parsing rolls out-of-range fields over, such as a minute of 61, instead of
            // rejecting them; text that does not match the pattern still makes parse throw
            // ParseException.
            readableDate.isLenient = true
            val currentDate = readableDate.parse(date)

            if (currentDate != null) {
                // Formats use the default locale and time zone; in an English locale 14:05 becomes
                // 2:05 PM.
                val hour = SimpleDateFormat("h:mm aaa").format(currentDate);
                hourView.text = hour

                val month = SimpleDateFormat("MM").format(currentDate)
                val day = SimpleDateFormat("dd").format(currentDate)
                dateView.text = "$month/$day"
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A null row gets item_progress_row in BooksAdapter.ProgressViewHolder; every other row
        // gets item_read_book.
        if (viewType == PROGRESS_TYPE) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_progress_row, parent, false)
            return BooksAdapter.ProgressViewHolder(view)
        } else {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_read_book, parent, false)
            return BookReportViewHolder(view)
        }
    }

    fun addLoader() {
        // Appends a null as the loading row and announces it at the new last index.
        booksList = booksList + null
        notifyItemInserted(booksList.size - 1)
    }

    fun removeLoader() {
        // Removes the first null; notifying at the new size matches its old index only while the
        // loader is the last entry.
        booksList = booksList - null
        notifyItemRemoved(booksList.size)
    }

    fun getListSize() = booksList.size

    /**
     * Both fields take the same list, replacing earlier pages and any loader.
     */
    fun setBooksList(booksList: List<ReadBookModel>) {
        this.booksList = booksList
        this.originalList = booksList
        notifyDataSetChanged()
    }

    fun addNewBooks(booksList: List<ReadBookModel>) {
        // Rebuilding booksList from originalList also drops a loader still shown.
        this.originalList = this.originalList + booksList
        this.booksList = originalList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return booksList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Progress rows are not bound; for book rows the !! holds because getItemViewType gives
        // ITEM_TYPE only to non-null entries.
        if (holder is BookReportViewHolder) {
            holder.bind(booksList[position]!!)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (booksList[position] == null) {
            PROGRESS_TYPE
        } else ITEM_TYPE
    }
}
