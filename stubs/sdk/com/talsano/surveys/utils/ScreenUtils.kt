// Stands in for the Talsano surveys SDK's screen helper (com.talsano.surveys), which no registry
// serves here.
package com.talsano.surveys.utils

import android.content.res.Configuration
import android.content.res.Resources

object ScreenUtils {
    @JvmStatic
    fun isLandscape(resources: Resources): Boolean =
        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
