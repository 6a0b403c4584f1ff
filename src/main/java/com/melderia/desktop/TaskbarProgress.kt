package com.melderia.desktop

import com.melderia.player.PlaybackState
import com.melderia.player.Player

import java.awt.Taskbar
import java.awt.Window

import kotlin.math.roundToInt

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * What the taskbar shows for the current stream: a percentage and whether
 * playback is paused.
 */
data class TaskbarProgress(val percent: Int, val paused: Boolean)

/**
 * Mirrors the player's progress on the window's taskbar button. Does nothing
 * when the taskbar or its progress features are unavailable. Keeps collecting
 * until cancelled; the progress is switched off however collection ends.
 */
suspend fun showPlaybackOnTaskbar(window: Window, player: Player) {
    /**
     * Getting the taskbar can throw where the platform has none, which is treated the same as no
     * support.
     */
    val taskbar = runCatching { Taskbar.getTaskbar() }.getOrNull() ?: return
    if (!taskbar.isSupported(Taskbar.Feature.PROGRESS_VALUE_WINDOW) ||
        !taskbar.isSupported(Taskbar.Feature.PROGRESS_STATE_WINDOW)
    ) return
    try {
        // Many state updates round to the same percent and paused flag, so only changes reach the
        // taskbar.
        player.state.map { taskbarProgress(it) }.distinctUntilChanged().collect { progress ->
            if (progress == null) taskbar.setWindowProgressState(window, Taskbar.State.OFF)
            else {
                taskbar.setWindowProgressValue(window, progress.percent)
                taskbar.setWindowProgressState(
                    window,
                    if (progress.paused) Taskbar.State.PAUSED else Taskbar.State.NORMAL,
                )
            }
        }
    } finally {
        // Clear the bar whether collection completed, failed or was cancelled.
        runCatching { taskbar.setWindowProgressState(window, Taskbar.State.OFF) }
    }
}

fun taskbarProgress(state: PlaybackState): TaskbarProgress? =
    if (state.fileLoaded && !state.eofReached && !(state.duration <= 0.0)) {
        TaskbarProgress(
            percent = (state.position / state.duration * 100).roundToInt().coerceIn(0, 100),
            paused = state.paused,
        )
    } else {
        null
    }
