package com.melderia.desktop

import androidx.compose.ui.window.FrameWindowScope
import com.melderia.AppContainer

// Shows the player's playback on the taskbar entry of the main window.
internal suspend fun taskbarProgressEffect(window: FrameWindowScope, container: AppContainer) {
    // Suspends while the taskbar shows playback, tied to the caller's coroutine.
    showPlaybackOnTaskbar(window.window, container.player)
}
