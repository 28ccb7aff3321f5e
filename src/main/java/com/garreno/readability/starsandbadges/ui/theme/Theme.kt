package com.garreno.readability.starsandbadges.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.blazing_yellow
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.novel_black
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.vibrant_blue

/**
 * Theme of the stars screen: the light scheme in the app's colours with the default typography.
 */
@Composable
fun ReadabilityandroidTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = vibrant_blue,
            secondary = blazing_yellow,
            background = Color.White,
            surface = Color.White,
            onBackground = novel_black,
            onSurface = novel_black
        ),
        content = content
    )
}
