/*
 * A global meeting point where the player screen publishes its input state and the window installs
 * its hooks. Every hook does nothing until set.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The link between the player screen and the window that shows it: the screen registers its
 * [input] while it shows, the window sets the hooks that act on itself.
 */
object DesktopPlayerInput {
    /**
     * Compose state holding a State, so readers recompose both when the screen registers and when
     * its input changes.
     */
    var input: State<PlayerInput?>? by mutableStateOf(null)
    var announce: (String) -> Unit = {}
    var zoomAt: (Float) -> Unit = {}
    /** Where the pointer is over the picture, as fractions of its width and height. */
    var pointerFraction: Pair<Double, Double>? = null
    var toggleFullscreen: () -> Unit = {}
    var moveWindow: (dx: Int, dy: Int) -> Unit = { _, _ -> }
}
