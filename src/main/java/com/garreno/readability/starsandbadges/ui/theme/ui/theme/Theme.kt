package com.garreno.readability.starsandbadges.ui.theme.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColorScheme = lightColorScheme(
    primary = vibrant_blue,
    secondary = blazing_yellow,
    background = Color.White,
    surface = Color.White,
    onPrimary = Color.White,
    onSecondary = novel_black,
    onBackground = novel_black,
    onSurface = novel_black
)

/**
 * Theme of the chat and journey screens: always the light scheme, with this package's typography.
 */
@Composable
fun ReadabilitydroidnativeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = Typography,
        content = content
    )
}
