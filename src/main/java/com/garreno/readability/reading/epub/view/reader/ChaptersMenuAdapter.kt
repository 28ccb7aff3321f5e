/*
 * RecyclerView adapter for the chapter drawer. Each row shows a chapter title and mirrors the
 * item's isSelected flag on the row view. A tap marks that chapter as the only selected one and
 * passes its URL to itemClickListener. Assigning data rebinds every row.
 */
package com.garreno.readability.reading.epub.view.reader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garreno.readability.R
import com.garreno.readability.reading.epub.model.entity.ChapterMenuItem

class ChaptersMenuAdapter : RecyclerView.Adapter<ChaptersMenuAdapter.Holder>() {

    var data: List<ChapterMenuItem> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var itemClickListener: ((urlChapter: String) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_drawer_list, parent, false)
        )
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val chapterModel = data[position]
        holder.title.text = chapterModel.title

        holder.itemView.apply {
            isSelected = chapterModel.isSelected

            // Selection is updated before the listener runs, so the drawer already marks the
            // tapped chapter when the callback fires.
            setOnClickListener {
                clearSelected(position)
                itemClickListener?.invoke(chapterModel.url)
            }
        }
    }

    /**
     * Mutates the items of the current list rather than replacing it; a position outside the list
     * throws from the indexed access.
     */
    private fun clearSelected(positionSelectElement: Int) {
        data.forEach {
            it.isSelected = false
        }
        data[positionSelectElement].apply {
            isSelected = true
        }
        notifyDataSetChanged()
    }

    class Holder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        val title: TextView = rootView.findViewById(R.id.tv_chapter_name_reader)
    }
}
