/*
 * Routes a shortcut action. Window-level actions are handled here, each only while its control is
 * visible; anything else goes to the playback controller. The Boolean result says whether the
 * action was consumed.
 */
package com.melderia.desktop

import com.melderia.AppContainer
import com.melderia.playback.PlaybackAction

/**
 * The actions the main window handles itself: the PiP toggle, skipping a segment while its prompt
 * shows, the mic while its button shows; the rest go to playback.
 */
internal fun performShortcut(container: AppContainer, action: PlaybackAction, togglePip: () -> Unit): Boolean = when (action) {
    PlaybackAction.TogglePip -> { togglePip(); true }
    PlaybackAction.SkipSegment ->
        if (container.skips.prompt.value == null) false else { container.skips.skip(); true }
    PlaybackAction.ToggleMic ->
        if (!container.voice.ui.value.showMicButton) false else { container.voice.toggleMic(); true }
    else -> container.playback.perform(action)
}
