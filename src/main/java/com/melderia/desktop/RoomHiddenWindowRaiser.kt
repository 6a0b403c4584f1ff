package com.melderia.desktop

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.FrameWindowScope
import com.melderia.ui.mobile.ClassicWindows
import kotlinx.coroutines.flow.drop

// Brings the main window to the front whenever the Room is shown again (the initial value is skipped).
internal suspend fun roomHiddenWindowRaiser(window: FrameWindowScope) {
    // snapshotFlow emits the current value first, and drop(1) skips it, so only a later change to
    // shown raises the window.
    snapshotFlow { ClassicWindows.roomHidden }
        .drop(1)
        .collect { hidden -> if (!hidden) window.window.toFront() }
}
