package com.melderia.desktop

import com.melderia.playback.PlaybackAction
import com.melderia.ui.mobile.PlayerInput

/**
 * What [handleShortcut] needs from the window it acts on.
 */
interface ShortcutTarget {
    /** The loaded stream, so the transport keys find something to act on. */
    val player: PlayerInput?

    var isFullscreen: Boolean

    /** Applies [action]; false when the window can do nothing with it right now. */
    fun perform(action: PlaybackAction): Boolean

    /** Handles Escape when the window is not fullscreen. */
    fun back(): Boolean
}
