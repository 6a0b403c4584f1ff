package com.melderia.desktop

import androidx.compose.ui.window.FrameWindowScope
import com.melderia.ui.theme.Palette

// The title bar follows the palette: dark when the palette isn't light.
internal fun titleBarThemeEffect(window: FrameWindowScope, palette: Palette) {
    // True requests a dark title bar, hence the negated light flag.
    useTitleBarTheme(window.window, !palette.isLight)
}
