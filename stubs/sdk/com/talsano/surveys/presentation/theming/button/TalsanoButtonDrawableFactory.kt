// Stands in for the Talsano surveys SDK's button theming (com.talsano.surveys), which no registry
// serves here: the survey button is a rounded box in the accent colour, its text in the
// background colour, both faded while disabled.
package com.talsano.surveys.presentation.theming.button

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.talsano.surveys.entities.colors.MicroColorControlOpacity
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.presentation.theming.ColorHelper

object TalsanoButtonDrawableFactory {
    private val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf())

    private fun colors(color: Int) = ColorStateList(
        states,
        intArrayOf(ColorHelper.getArgbValue(color, MicroColorControlOpacity.ButtonDisabled.opacityValue), color)
    )

    @JvmStatic
    fun createMicroButtonTextColorStateList(colorScheme: MicroColorScheme): ColorStateList =
        colors(colorScheme.background)

    @JvmStatic
    fun createMicroButtonDrawable(context: Context?, colorScheme: MicroColorScheme): Drawable {
        val density = context?.resources?.displayMetrics?.density ?: 1f
        return GradientDrawable().apply {
            cornerRadius = 8 * density
            color = colors(colorScheme.accent)
        }
    }
}
