/*
 * Connects shortcut input to the desktop player: playback actions go through performShortcut with
 * a callback that toggles PiP, and turning fullscreen on closes PiP before the player window
 * switches.
 */
package com.melderia.desktop

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer
import com.melderia.playback.PlaybackAction
import com.melderia.ui.mobile.DesktopPip
import com.melderia.ui.mobile.DesktopPlayerInput
import com.melderia.ui.mobile.PlayerInput

internal class PlayerShortcutTarget(
    private val playerWindow: Fullscreen,
    private val fullscreen: Fullscreen,
    private val pipFromMinimize: MutableState<Boolean>,
    private val container: AppContainer,
) : ShortcutTarget {
    /**
     * Null when no desktop player input is registered or it holds no value.
     */
    override val player: PlayerInput? get() = DesktopPlayerInput.input?.value
    override var isFullscreen: Boolean
        get() = playerWindow.isFullscreen
        set(on) {
            // Going fullscreen closes PiP first.
            if (on) mainWindowSetPip(fullscreen, pipFromMinimize, false)
            playerWindow.set(on)
        }
    override fun back() = false
    /**
     * Both lines in the callback read DesktopPip.open before it changes, so fullscreen is left
     * only when PiP is about to open; an open PiP is closed instead.
     */
    override fun perform(action: PlaybackAction): Boolean = performShortcut(container, action) {
        if (!DesktopPip.open) playerWindow.set(false) // leave fullscreen before opening PiP
        mainWindowSetPip(fullscreen, pipFromMinimize, !DesktopPip.open) // toggle PiP
    }
}
