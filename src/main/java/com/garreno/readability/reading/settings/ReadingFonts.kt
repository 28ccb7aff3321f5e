/*
 * Lists the reading fonts with a display name, a font resource and a mutable selection flag that
 * the fonts adapter rewrites.
 */
package com.garreno.readability.reading.settings

import androidx.annotation.FontRes
import com.garreno.readability.R

enum class ReadingFonts(
    val text: String,
    @FontRes val fontRes: Int,
    @get:JvmName("isFontSelected") var isSelected: Boolean
) {
    REGULAR("Default", R.font.nunito_bold, false),
    DYSLEXIA("Dyslexia", R.font.dyslexie_regular, true),
}
