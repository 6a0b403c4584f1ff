/*
 * A global switch: open is Compose state, so views recompose when it changes, and toggle does
 * nothing until the main window sets it.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the mini player is open, and the main window's hook that toggles it. */
object DesktopPip {
    var open by mutableStateOf(false)
    var toggle: () -> Unit = {}
}
