/*
 * Holds what the two classic-mode windows share. roomHidden is Compose state, and the raise and
 * hide hooks do nothing until the windows set them.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The two windows of classic mode: the room (main window) and the player's own window. */
object ClassicWindows {
    /** The room window is out of sight while the player window stays. */
    @set:JvmName("assignRoomHidden")
    var roomHidden by mutableStateOf(false)
    var raiseRoom: () -> Unit = {}
    var raisePlayer: () -> Unit = {}
    /** Hides the player window; set by the app's start. */
    var hidePlayer: () -> Unit = {}

    /**
     * The property setter is renamed on the JVM so it does not clash with this function's
     * setRoomHidden signature.
     */
    fun setRoomHidden(hidden: Boolean) {
        roomHidden = hidden
    }

    /** Closes the player window; true when the app should exit with it. */
    fun closePlayer(closeTogether: Boolean): Boolean {
        // When the windows close together, the player is left as it is and the caller ends the
        // app.
        if (closeTogether) return true
        hidePlayer()
        return false
    }
}
