package com.melderia.ui.theme

import androidx.compose.ui.graphics.Color

/** The colours the screens are drawn in. */
data class Palette(
    val isLight: Boolean,
    val background: Color,
    val surface: Color,
    val text: Color,
    val accent: Color,
)
