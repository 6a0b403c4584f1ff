/*
 * Hands the app's palette and icon-label setting to composables through composition locals. It
 * also holds the small logo, button and text pieces that read them. With no provider, the dark
 * palette and labels on are used.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melderia.AppContainer
import com.melderia.desktop.LaunchUpdateWindow
import com.melderia.ui.theme.Palette

/**
 * The lambda runs only when a composition reads this local without a provider, after this file's
 * properties are set, so naming darkPalette declared below works.
 */
val LocalPalette = staticCompositionLocalOf { darkPalette }
val LocalIconLabels = staticCompositionLocalOf { true }

private val darkPalette = Palette(
    isLight = false,
    background = Color(0xFF15171C),
    surface = Color(0xFF262A33),
    text = Color(0xFFECEEF2),
    accent = Color(0xFF4C8DFF),
)

/** The app's look for [content]. */
@Composable
fun MobileTheme(palette: Palette, iconLabels: Boolean, content: @Composable () -> Unit) {
    // Both values reach every composable inside content and replace the defaults above.
    CompositionLocalProvider(LocalPalette provides palette, LocalIconLabels provides iconLabels, content = content)
}

/** The app draws in its one dark palette. */
@Suppress("UNUSED_PARAMETER")
fun appPalette(container: AppContainer): Palette = darkPalette

/** The app's logo (the `/icon.png` resource) as a painter. */
@Composable
fun appLogoPainter(): Painter = remember { BitmapPainter(LaunchUpdateWindow.logoImage(64).toComposeImageBitmap()) }

/** A word on a plain button; [active] marks a switch that is on. */
@Composable
fun PlainButton(text: String, active: Boolean = false, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // background comes before clickable and padding, so the whole rounded, padded box is coloured
    // and takes clicks.
    Box(
        Modifier
            .background(if (active) palette.accent else palette.surface, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) { PlainText(text) }
}

@Composable
fun PlainText(text: String, modifier: Modifier = Modifier, color: Color = LocalPalette.current.text) {
    // Every plain text is 14 sp in the palette's text colour unless color says otherwise.
    BasicText(text, modifier, style = TextStyle(color = color, fontSize = 14.sp))
}
