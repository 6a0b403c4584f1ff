package com.melderia.playback

import com.melderia.player.Player
import com.melderia.ui.mobile.DesktopPlayerInput
import kotlin.math.pow
import kotlin.math.roundToInt

/** Carries out [PlaybackAction]s on [player]. */
class PlaybackController(private val player: Player) {
    private val core get() = player.core

    /** False when nothing is loaded, or the action cannot be done now or is not the player's. */
    fun perform(action: PlaybackAction): Boolean {
        if (!player.state.value.fileLoaded) return false
        val command = when (action) {
            PlaybackAction.PlayPause -> arrayOf("cycle", "pause")
            PlaybackAction.SeekBack -> arrayOf("seek", "-5", "relative")
            PlaybackAction.SeekForward -> arrayOf("seek", "5", "relative")
            PlaybackAction.VolumeUp -> arrayOf("add", "volume", "5")
            PlaybackAction.VolumeDown -> arrayOf("add", "volume", "-5")
            PlaybackAction.Mute -> arrayOf("cycle", "mute")
            PlaybackAction.NextFile -> if (hasEntry(1)) arrayOf("playlist-next") else return false
            PlaybackAction.PreviousFile -> if (hasEntry(-1)) arrayOf("playlist-prev") else return false
            else -> return false
        }
        return runCatching { core.command(command) }.isSuccess.also { done -> if (done) announcement(action)?.let(DesktopPlayerInput.announce) }
    }

    /** What a volume or mute change shows on the player. */
    private fun announcement(action: PlaybackAction): String? = when (action) {
        PlaybackAction.VolumeUp, PlaybackAction.VolumeDown -> "Volume ${core.getProperty("volume")?.toDoubleOrNull()?.roundToInt()}%"
        PlaybackAction.Mute -> if (core.getProperty("mute") == "yes") "Muted" else "Unmuted"
        else -> null
    }

    /**
     * Zooms by [delta] (mpv's `video-zoom` is log2, so 1 doubles the size) and pans so that the
     * point at fractions ([fx], [fy]) of the picture stays under the pointer.
     */
    fun zoomAt(delta: Float, fx: Double, fy: Double) {
        val zoom = core.getProperty("video-zoom")?.toDoubleOrNull() ?: 0.0
        val next = (zoom + delta).coerceIn(-2.0, 4.0)
        if (next == zoom) return
        // The pan is in widths of the zoomed picture; a point p of the view (from the centre) shows
        // picture point p/scale - pan, which is kept.
        val change = 1 / 2.0.pow(next) - 1 / 2.0.pow(zoom)
        for ((axis, f) in listOf("x" to fx, "y" to fy)) {
            val pan = core.getProperty("video-pan-$axis")?.toDoubleOrNull() ?: 0.0
            core.setProperty("video-pan-$axis", (pan + (f - 0.5) * change).toString())
        }
        core.setProperty("video-zoom", next.toString())
        DesktopPlayerInput.announce("Zoom ${(2.0.pow(next) * 100).roundToInt()}%")
    }

    /** True when mpv's playlist has an entry [step] away from the playing one. */
    private fun hasEntry(step: Int): Boolean {
        val pos = core.getProperty("playlist-pos")?.toIntOrNull() ?: return false
        val count = core.getProperty("playlist-count")?.toIntOrNull() ?: return false
        return pos + step in 0 until count
    }
}
