/*
 * Lists the reading background choices, each pairing a display name with a swatch drawable, the
 * tag names used for wrong and incomplete words, a font color and a selection flag that the colors
 * adapter rewrites.
 */
package com.garreno.readability.reading.settings

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.garreno.readability.R

enum class ReadingColors(
    val text: String,
    @DrawableRes val colorRes: Int,
    val wrongWordColorTag: String,
    val incompleteColorTag: String,
    @get:JvmName("isColorSelected") var isSelected: Boolean,
    @ColorRes val fontColorRes: Int
) {
    WHITE(
        "White",
        R.drawable.bg_white,
        "roundedYellow",
        "roundedYellowLight",
        false,
        R.color.white
    ),
    GREY(
        "Grey",
        R.drawable.bg_grey,
        "roundedYellow",
        "roundedYellowLight",
        true,
        R.color.new_light_grey
    ),
    CREAM(
        "Cream",
        R.drawable.bg_cream,
        "roundedYellow",
        "roundedYellowLight",
        true,
        R.color.cream
    ),

    YELLOW(
        "Yellow",
        R.drawable.bg_yellow,
        "roundedRed",
        "roundedRedLight",
        false,
        R.color.light_yellow
    ),
}
