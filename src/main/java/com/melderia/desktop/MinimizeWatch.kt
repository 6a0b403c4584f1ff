package com.melderia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState

import com.melderia.AppContainer
import com.melderia.ui.mobile.DesktopPip

// Watches the window's minimized state: a playing player moves into PiP when the
// window is minimized and comes back out of it when the window is restored.
suspend fun watchMinimize(
    state: WindowState,
    container: AppContainer,
    fullscreen: Fullscreen,
    pipFromMinimize: MutableState<Boolean>,
) {
    // Remembers whether this watcher opened PiP itself, so a restore closes only a PiP it opened.
    var playerBeforeMinimize = false
    snapshotFlow { state.isMinimized }.collect { min ->
        if (min) {
            // An already open PiP is left as it is.
            playerBeforeMinimize = container.player.state.value.let { it.fileLoaded && !it.paused } && !DesktopPip.open
            if (playerBeforeMinimize) {
                mainWindowSetPip(fullscreen, pipFromMinimize, true)
            }
        } else if (playerBeforeMinimize) {
            // Cleared before closing, so a second restore event leaves PiP alone.
            playerBeforeMinimize = false
            mainWindowSetPip(fullscreen, pipFromMinimize, false)
        }
    }
}
