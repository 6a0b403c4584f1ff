package com.melderia.player

import com.melderia.player.desktop.MpvCore
import com.melderia.player.desktop.MpvEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The playing side of the app: mpv's state as a flow, and the few things said to it directly. */
class Player(val core: MpvCore) {
    private val mutableState = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = mutableState.asStateFlow()
    private var width = 0.0
    private var height = 0.0

    init {
        core.onEvent { event ->
            when (event) {
                MpvEvent.FileLoaded -> mutableState.update { it.copy(fileLoaded = true, eofReached = false) }
                is MpvEvent.EndFile -> mutableState.update {
                    it.copy(fileLoaded = false, eofReached = event.reason == "eof", position = 0.0, duration = 0.0)
                }
                else -> {}
            }
        }
        core.observe("pause") { v -> mutableState.update { it.copy(paused = v == "yes") } }
        // Unavailable once a file has ended, which leaves the end-of-file event's answer standing.
        core.observe("eof-reached") { v -> v?.let { mutableState.update { it.copy(eofReached = v == "yes") } } }
        core.observe("duration") { v -> mutableState.update { it.copy(duration = v?.toDoubleOrNull() ?: 0.0) } }
        core.observe("time-pos") { v -> v?.toDoubleOrNull()?.let { p -> mutableState.update { it.copy(position = p) } } }
        core.observe("video-params/dw") { v -> width = v?.toDoubleOrNull() ?: 0.0; aspect() }
        core.observe("video-params/dh") { v -> height = v?.toDoubleOrNull() ?: 0.0; aspect() }
    }

    var paused: Boolean
        get() = state.value.paused
        set(on) = core.setProperty("pause", if (on) "yes" else "no")

    /** mpv's on-screen text for [durationMs]. */
    fun showText(text: String, durationMs: Int) = core.command(arrayOf("show-text", text, durationMs.toString()))

    /** Jumps to [seconds] from the start. */
    fun seek(seconds: Double) = core.command(arrayOf("seek", seconds.toString(), "absolute"))

    private fun aspect() {
        if (width > 0 && height > 0) mutableState.update { it.copy(displayAspect = width / height) }
    }
}
