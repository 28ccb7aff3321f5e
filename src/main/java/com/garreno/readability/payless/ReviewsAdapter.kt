/*
 * Feeds a list of UserReviewModel to a RecyclerView, inflating one item_app_review row per element
 * and filling in its title and review text.
 */
package com.garreno.readability.payless

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.subscription.model.UserReviewModel

class ReviewsAdapter(
     val context: Context,
     private var list: List<UserReviewModel>
) : RecyclerView.Adapter<ReviewsAdapter.ReviewViewHolder>() {
     class ReviewViewHolder(itemView: View, ) : RecyclerView.ViewHolder(itemView) {
          /**
           * Looks up both TextViews on every bind instead of caching them in the holder.
           */
          fun bind(model: UserReviewModel) {
               itemView.findViewById<TextView>(R.id.review_title).text = model.title
               itemView.findViewById<TextView>(R.id.review_message).text = model.reviewText
          }


     }

     override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder {
          // attachToRoot is false because RecyclerView attaches the row itself; passing parent
          // still gives the row the parent's layout params.
          val view = LayoutInflater.from(context).inflate(R.layout.item_app_review,parent,false)
          return ReviewViewHolder(view)
     }

     /**
      * An empty list shows no rows.
      */
     override fun getItemCount(): Int = list.size

     override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
          holder.bind(list[position])
     }
}
