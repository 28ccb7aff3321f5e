/*
 * Shows every ReadingFonts entry as a selectable sample for one reader and reports the choice to
 * an optional listener. The starting font comes from the preference keyed by the reader id,
 * falling back to Default. It is stored in each constant's isSelected flag, which the view holder
 * turns into full or faded opacity. Tapping another font notifies the listener, updates the flags
 * and redraws all rows.
 */
package com.garreno.readability.reading.settings

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.infra.preferences.PrefsConfig

class ReadingFontsAdapter(readerId: Long) :
    RecyclerView.Adapter<ReadingFontsAdapter.FontItemViewHolder>() {

    private var listener: OnFontChangedListener? = null
    private var selectedFont: String? = PrefsConfig.getString("selected_font${readerId}")
    private val fontList = ReadingFonts.values()

    init {
        updateList()
    }

    /**
     * Reports the current font to the new listener right away, so it does not have to wait for a
     * tap; a stored name that matches no font triggers no call.
     */
    fun setListener(listener: OnFontChangedListener) {
        this.listener = listener
        for (font in fontList) {
            if (font.text == selectedFont) {
                listener.onFontChanged(font)
            }
        }
    }

    /**
     * Marks as selected the font whose text equals selectedFont; after this runs, selectedFont is
     * never null or empty.
     */
    private fun updateList() {
        if (selectedFont.isNullOrEmpty()) {
            selectedFont = ReadingFonts.REGULAR.text
        }

        for (font in fontList) {
            font.isSelected = (font.text == selectedFont)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontItemViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_font, parent, false)
        return FontItemViewHolder(v)
    }

    override fun onBindViewHolder(holder: FontItemViewHolder, position: Int) {
        val readingFont = fontList[position]
        holder.bind(readingFont)

        holder.itemView.setOnClickListener {
            // check if it's the selected font
            if (readingFont.text == selectedFont) return@setOnClickListener

            // The listener hears about the new font before selectedFont and the flags change.
            listener?.onFontChanged(readingFont)
            selectedFont = readingFont.text
            updateList()
            notifyDataSetChanged()
        }
    }

    /**
     * The type is nullable, but the value is not null once init has run.
     */
    fun getSelectedFontName(): String? {
        return selectedFont
    }

    override fun getItemCount() = fontList.size

    class FontItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(font: ReadingFonts) {
            itemView.findViewById<ConstraintLayout>(R.id.font_container).alpha =
                if (font.isSelected)
                    1.0f
                else
                    0.2f
            itemView.findViewById<TextView>(R.id.font_text).text = font.text

            // API 26 and later load the font straight from resources, while older versions go
            // through ResourcesCompat.
            val fontType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                itemView.context.resources.getFont(font.fontRes)
            else
                ResourcesCompat.getFont(itemView.context, font.fontRes)
            itemView.findViewById<TextView>(R.id.font_text).typeface = fontType
            itemView.findViewById<TextView>(R.id.example_text).typeface = fontType
        }
    }

    interface OnFontChangedListener {
        fun onFontChanged(font: ReadingFonts)
    }
}
