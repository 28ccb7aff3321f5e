/*
 * Shows a list of Reason items in a drop-down, using one inflated row layout for both the closed
 * view and the open list. The first entry cannot be selected and keeps the layout's own text
 * colour. Every later entry is drawn in black.
 */
package com.garreno.readability.subscription.cancelsubscription

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garreno.readability.R
import com.garreno.readability.subscription.model.Reason

class ReasonsAdapter(ctx: Context, moods: List<Reason>) :
    ArrayAdapter<Reason>(ctx, 0, moods) {

    override fun getView(position: Int, recycledView: View?, parent: ViewGroup): View {
        return this.createView(position, recycledView, parent)
    }

    override fun getDropDownView(position: Int, recycledView: View?, parent: ViewGroup): View {
        return this.createView(position, recycledView, parent)
    }

    /**
     * Position 0 reports disabled, so it cannot be picked from the open list. Positions 1 and up
     * are selectable.
     */
    override fun isEnabled(position: Int): Boolean {
        return position > 0
    }

    /**
     * Both getView and getDropDownView come here. The superclass was given resource 0, so this
     * method inflates the row itself or reuses the recycled view.
     */
    private fun createView(position: Int, recycledView: View?, parent: ViewGroup): View {
        val data = getItem(position)
        val view = recycledView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_cancel_reason, parent, false)
        view.findViewById<TextView>(R.id.textView).text = data?.text
        if(position > 0)
            view.findViewById<TextView>(R.id.textView).setTextColor(ContextCompat.getColor(context,R.color.black))
        return view
    }
}
