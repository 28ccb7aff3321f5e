// Stands in for the Talsano surveys SDK's colour helper (com.talsano.surveys), which no registry
// serves here.
package com.talsano.surveys.presentation.theming

import androidx.core.graphics.ColorUtils

object ColorHelper {
    /** The colour with its alpha set to opacity (0 to 1). */
    @JvmStatic
    fun getArgbValue(color: Int, opacity: Float): Int =
        ColorUtils.setAlphaComponent(color, (opacity.coerceIn(0f, 1f) * 255).toInt())
}
