package com.melderia.desktop

import androidx.compose.runtime.MutableState
import com.melderia.AppContainer
import com.melderia.ui.mobile.DesktopPip
import com.melderia.ui.mobile.DesktopPlayerInput
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.FlowCollector

// What happens to the main window when it's minimized while a video plays:
//   • PiP setting on + file playing + PiP not already open → switch to the PiP window,
//   • the window comes back after such a switch → leave PiP, and reopen the player
//     only if its input was active before the PiP,
//   • in classic mode nothing happens here.
internal class MinimizeCollector(
    private val container: AppContainer,
    private val playerBeforeMinimize: AtomicBoolean,
    private val fullscreen: Fullscreen,
    private val pipFromMinimize: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val minimized = value
        val playbackNow = container.player.state.value
        // A paused or unloaded player never counts as playing, so minimizing then leaves the
        // window alone.
        val playing = playbackNow.fileLoaded && !playbackNow.paused
        if (container.settings.value.classicMode) return
        if (minimized && !DesktopPip.open && playing && container.settings.value.playback.pictureInPicture) {
            // Remember whether the player input was active before switching the main window away.
            playerBeforeMinimize.set(DesktopPlayerInput.input != null)
            mainWindowSetPip(fullscreen, pipFromMinimize, true)
            // Set after the switch, so a later restore knows this PiP came from minimizing.
            pipFromMinimize.value = true
        } else if (!minimized && pipFromMinimize.value) {
            mainWindowSetPip(fullscreen, pipFromMinimize, false)
            // The player is reopened only if its input was active when the window was minimized.
            if (playerBeforeMinimize.get()) container.playlist.showPlayer()
            // Cleared so a later restore doesn't reopen the player from a stale value.
            playerBeforeMinimize.set(false)
        }
    }
}
