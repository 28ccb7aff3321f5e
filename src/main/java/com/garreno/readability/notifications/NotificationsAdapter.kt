/*
 * Renders one flat list of notifications in which each entry is either a section header or a
 * notification row. For each position, getItemViewType picks the kind from notificationType,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. Every bound
 * view, headers included, forwards its entry's mobileAction to the click listener.
 */
package com.garreno.readability.notifications

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.core.utils.PicassoUtil

class NotificationsAdapter(
    val context: Context,
    private var notificationList: List<NotificationModel>,
    private val listener: NotificationClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == SECTION) {
            val sectionView = LayoutInflater.from(context).inflate(R.layout.item_notification_section, parent, false)
            return NotificationSectionViewHolder(sectionView)
        }
        val view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        // An empty notificationType means a normal row (ITEM, 0). Any non-empty value, even a
        // single character, makes the entry a section header (SECTION, 1) that shows only its
        // title.
        return if (notificationList[position].notificationType.isEmpty()) ITEM else SECTION
    }

    override fun getItemCount(): Int {
        return notificationList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == ITEM) {
            (holder as NotificationViewHolder).bind(notificationList[position])
        } else {
            (holder as NotificationSectionViewHolder).bind(notificationList[position])
        }
        // The click handler captures the position at bind time and looks up the entry again when
        // tapped. Header rows are clickable too and send their own mobileAction.
        holder.itemView.setOnClickListener { listener.onNotificationClick(notificationList[position].mobileAction) }
    }

    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Read items get the plain rounded background and unread items get the unread one. It is
         * set on every bind because recycled views keep the previous item's background.
         */
        fun bind(model: NotificationModel) {
            itemView
                .findViewById<LinearLayout>(R.id.container)
                .background = ContextCompat.getDrawable(
                itemView.context,
                if (model.isRead) R.drawable.bg_white_rectangle_rounded
                else R.drawable.bg_item_notification_unread
            )
            PicassoUtil.populateUrlImage(
                model.smImageUrl,
                imageView = itemView.findViewById<ImageView>(R.id.notification_icon)
            )
            itemView.findViewById<TextView>(R.id.notification_title).text = model.title
            // With no content, the book container is hidden and the book title and push time are
            // cleared, so the time is only shown for items that have content.
            if (model.content.isEmpty()) {
                itemView.findViewById<LinearLayout>(R.id.notification_book_container).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.notification_book_title).text = ""
                itemView.findViewById<TextView>(R.id.notification_time).text = ""
                return
            }
            // The container is made visible again here because a recycled view may still have it
            // hidden from an earlier item with no content.
            itemView.findViewById<LinearLayout>(R.id.notification_book_container).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.notification_book_title).text = model.content
            itemView.findViewById<TextView>(R.id.notification_time).text = model.pushDate
        }
    }

    class NotificationSectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(model: NotificationModel) {
            itemView.findViewById<TextView>(R.id.section_text).text = model.title
        }
    }

    /**
     * View-type codes: getItemViewType returns them and onCreateViewHolder and onBindViewHolder
     * compare against them.
     */
    companion object {
        private const val ITEM = 0
        private const val SECTION = 1
    }
}
