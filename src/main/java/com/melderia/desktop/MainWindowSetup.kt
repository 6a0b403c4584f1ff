package com.melderia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.melderia.AppContainer
import com.melderia.ui.mobile.ClassicWindows
import com.melderia.ui.mobile.DesktopPip
import com.melderia.ui.mobile.DesktopPlayerInput
import java.awt.Dimension
import java.awt.Window

// Platform wiring for the main window, run once when it opens:
//   • route player announcements to the player's on-screen text and zoom to playback,
//   • set a minimum window size,
//   • hand the window to the fullscreen helper and remember it as the main window,
//   • let PiP be toggled on / off,
//   • let the Room be raised again (un-hidden, un-minimized, brought to front),
//   • set the window icons.
internal fun mainWindowSetup(
    window: FrameWindowScope,
    fullscreen: Fullscreen,
    container: AppContainer,
    mainWindow: MutableState<Window?>,
    pipFromMinimize: MutableState<Boolean>,
    state: WindowState,
) {
    // Each announcement is shown by the player for a duration of 1000.
    DesktopPlayerInput.announce = { text -> container.player.showText(text, 1000) }
    // With no pointer position, zoom centres on the middle of the picture, as fractions (0.5,
    // 0.5).
    DesktopPlayerInput.zoomAt = { delta ->
        val (fx, fy) = DesktopPlayerInput.pointerFraction ?: (0.5 to 0.5)
        container.playback.zoomAt(delta, fx, fy)
    }

    // The window can't be resized below 800 by 520.
    window.window.minimumSize = Dimension(800, 520)
    fullscreen.attach(window.window)
    mainWindow.value = window.window
    mainWindowUseForVideo(fullscreen, pipFromMinimize, state, window.window)
    // DesktopPip.open is read when the toggle runs, so each call flips the current PiP state.
    DesktopPip.toggle = { mainWindowSetPip(fullscreen, pipFromMinimize, !DesktopPip.open) }
    // Clearing roomHidden also lets roomHiddenWindowRaiser bring the window forward.
    ClassicWindows.raiseRoom = {
        ClassicWindows.roomHidden = false
        state.isMinimized = false
        window.window.toFront()
    }
    // Failures while loading the icons are ignored.
    runCatching { window.window.iconImages = LaunchUpdateWindow.windowIcons() }
}
