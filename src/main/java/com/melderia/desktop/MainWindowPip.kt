/*
 * Ties the main window to the mini player and to the player's input hooks through the shared
 * DesktopPip and DesktopPlayerInput objects.
 */
package com.melderia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.melderia.ui.mobile.DesktopPip
import com.melderia.ui.mobile.DesktopPlayerInput
import java.awt.Window

/**
 * Opens or closes the mini player; the main window is out of sight while it is open. Fullscreen is
 * left before opening, and closing forgets that a minimize opened it.
 */
internal fun mainWindowSetPip(fullscreen: Fullscreen, pipFromMinimize: MutableState<Boolean>, on: Boolean) {
    // Closing clears pipFromMinimize so the main window's visibility no longer depends on a
    // minimize.
    if (on) fullscreen.set(false) else pipFromMinimize.value = false
    DesktopPip.open = on
}

/** Points the player input's window hooks at the main window. */
@Suppress("UNUSED_PARAMETER")
internal fun mainWindowUseForVideo(fullscreen: Fullscreen, pipFromMinimize: MutableState<Boolean>, state: WindowState, window: Window) {
    // These lambdas capture this window's state and replace any hooks set before them.
    DesktopPlayerInput.toggleFullscreen = { fullscreen.toggle() }
    // moves requested by the player shift the window while it is floating
    DesktopPlayerInput.moveWindow = { dx, dy ->
        if (!fullscreen.isFullscreen && state.placement == WindowPlacement.Floating) window.setLocation(window.x + dx, window.y + dy)
    }
}
