/*
 * Shows every ReadingColors entry as a selectable swatch for one reader and keeps track of the
 * chosen one. The choice starts from the preference keyed by the reader id and falls back to
 * White. It is then written into each enum constant's isSelected flag, which the view holder reads
 * to show or hide the selection ring. Tapping another swatch changes the choice and redraws all
 * rows, and callers read the result through getSelectedColorName.
 */
package com.garreno.readability.reading.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.infra.preferences.PrefsConfig
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.mikhaellopez.circularimageview.CircularImageView

class ReadingColorsAdapter(private val readerId: Long) :
    RecyclerView.Adapter<ReadingColorsAdapter.BackgroundColorItemViewHolder>() {

    /**
     * The key is the prefix plus the id, so readerId 7 reads "selected_color7".
     */
    private var selectedColor: String? = PrefsConfig.getString("selected_color${readerId}")
    private val fontList = ReadingColors.values()

    init {
        updateList()
    }

    /**
     * Marks as selected the constant whose text equals selectedColor, and clears the others; a
     * stored name that matches no constant leaves all of them unselected.
     */
    private fun updateList() {
        if (selectedColor.isNullOrEmpty()) {
            selectedColor = ReadingColors.WHITE.text
        }

        for (font in fontList) {
            font.isSelected = (font.text == selectedColor)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackgroundColorItemViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_bg_color, parent, false)
        return BackgroundColorItemViewHolder(v)
    }

    override fun onBindViewHolder(holder: BackgroundColorItemViewHolder, position: Int) {
        val readingFont = fontList[position]
        holder.bind(readingFont)

        // Tapping a different swatch reruns updateList and refreshes every row, because the flags
        // of all constants change, not only the tapped one.
        holder.itemView.setOnClickListener {
            // check if it's the selected color
            if (readingFont.text == selectedColor) return@setOnClickListener

            selectedColor = readingFont.text
            updateList()
            notifyDataSetChanged()
        }
    }

    fun getSelectedColorName(): String {
        // Not null after init, since updateList replaces a null or empty value with White.
        return selectedColor!!
    }

    override fun getItemCount() = fontList.size

    class BackgroundColorItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(font: ReadingColors) {
            itemView.findViewById<TextView>(R.id.font_text).text = font.text
            itemView.findViewById<CircularImageView>(R.id.color_view).setImageDrawable(
                ContextCompat.getDrawable(
                    itemView.context,
                    font.colorRes
                )
            )
            // The white swatch gets a grey border color.
            if (font == ReadingColors.WHITE) {
                itemView.findViewById<CircularImageView>(R.id.color_view).borderColor = (
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.utility_grey
                    )
                )
            }

            itemView.findViewById<CircularProgressIndicator>(R.id.selected_circle).visibility =
                if (font.isSelected)
                    View.VISIBLE
                else
                    View.INVISIBLE
        }
    }
}
