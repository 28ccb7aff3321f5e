package com.garreno.readability.starsandbadges.ui.theme.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette for the Compose screens; the same values as res/values/colors.xml where a
// colour exists in both.
val novel_black = Color(0xFF23262F)
val novel_black_light = Color(0xFF4A4E5A)
val vibrant_blue = Color(0xFF2F6BFF)
val blazing_yellow = Color(0xFFFFC629)
val transparent_yellow = Color(0x33FFC629)
val utility_grey = Color(0xFF8A8A8A)
val light_gray = Color(0xFFF1F2F4)
val new_divider_color = Color(0xFFE3E5EA)
