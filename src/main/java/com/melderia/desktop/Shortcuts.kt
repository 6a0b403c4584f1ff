package com.melderia.desktop

import androidx.compose.ui.input.key.Key

import com.melderia.playback.PlaybackAction
import com.melderia.playback.playbackAction

/**
 * Routes one key press to the window it belongs to. True when it was consumed.
 */
fun handleShortcut(
    key: Key,
    ctrl: Boolean,
    alt: Boolean,
    shift: Boolean,
    meta: Boolean,
    target: ShortcutTarget,
): Boolean {
    if (key == Key.Escape && !ctrl && !alt && !meta && !shift) {
        // Escape leaves fullscreen first, and only then goes back.
        if (target.isFullscreen) { target.isFullscreen = false; return true }
        return target.back()
    }
    // Meta combinations are never playback shortcuts, so they are left unconsumed.
    if (meta) return false
    // Without a loaded stream, only Escape above can be consumed.
    if (target.player == null) return false
    val action = playbackAction(key, shift, ctrl, alt) ?: return false
    val handled = when (action) {
        // Fullscreen and ToggleControls are handled here without asking the target, so they always
        // count as handled.
        PlaybackAction.Fullscreen -> { target.isFullscreen = !target.isFullscreen; true }
        PlaybackAction.ToggleControls -> { target.player?.toggleControls(); true }
        else -> target.perform(action)
    }
    // Actions that show the controls bring them up after being handled.
    if (handled && action.showsControls) target.player?.showControls()
    return handled
}
