/*
 * Binds FaqItem rows to item_faq views in a RecyclerView, with one question and answer per row.
 * The adapter holds the list and passes each position's item to FaqViewHolder.bind. bind writes
 * the question and the answer, converted from HTML to plain text, and sets the open or closed look
 * from isExpanded. A click toggles isExpanded on the item itself, so the state survives view
 * recycling and is applied again on the next bind. updateNotificationList swaps the whole list and
 * redraws every row.
 */
package com.garreno.readability.settings.faq

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R

class FaqAdapter(val context: Context, private var notificationList: List<FaqItem>) : RecyclerView.Adapter<FaqAdapter.FaqViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqViewHolder {
        val inflater = LayoutInflater.from(context)
        // The parent is passed so the row gets its layout params, and attachToRoot is false
        // because RecyclerView adds the view itself.
        val view = inflater.inflate(R.layout.item_faq, parent, false)

        return FaqViewHolder(view)
    }

    fun updateNotificationList(booksList: List<FaqItem>) {
        this.notificationList = booksList
        // This rebinds every row without item animations, even if only part of the list changed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = notificationList.size

    override fun onBindViewHolder(holder: FaqViewHolder, position: Int) {
        holder.bind(notificationList[position])
    }

    class FaqViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Sets the text, and the answer's visibility and the question colour from the item's
         * expanded flag. The click listener below toggles them.
         */
        fun bind(model: FaqItem) {

            itemView.findViewById<TextView>(R.id.faq_question).text = model.question
            // Html.fromHtml parses the body, and toString drops spans such as links and styling,
            // leaving plain text.
            itemView.findViewById<TextView>(R.id.faq_response).text = Html.fromHtml(model.response).toString()
            itemView.findViewById<TextView>(R.id.faq_response).visibility = if (model.isExpanded) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.faq_question).setTextColor(ContextCompat.getColor(itemView.context, if (model.isExpanded) R.color.vibrant_blue else R.color.novel_black))

            // Toggles the answer and highlights the question while it is open
            itemView.findViewById<RelativeLayout>(R.id.faq_question_container).setOnClickListener {
                model.isExpanded = !model.isExpanded
                // Only this row's views change and the adapter is not notified, so no other row is
                // rebound.
                itemView.findViewById<TextView>(R.id.faq_response).visibility = if (model.isExpanded) View.VISIBLE else View.GONE
                itemView.findViewById<TextView>(R.id.faq_question).setTextColor(ContextCompat.getColor(itemView.context, if (model.isExpanded) R.color.vibrant_blue else R.color.novel_black))
            }
        }
    }
}
