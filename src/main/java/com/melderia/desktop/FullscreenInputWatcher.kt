package com.melderia.desktop

import androidx.compose.runtime.snapshotFlow
import com.melderia.ui.mobile.DesktopPlayerInput

// Leaves fullscreen when the player input goes away.
internal suspend fun fullscreenInputWatcher(fullscreen: Fullscreen) {
    // The first value is also collected, so starting without input turns fullscreen off.
    snapshotFlow { DesktopPlayerInput.input != null }
        .collect { open -> if (!open) fullscreen.set(false) }
}
