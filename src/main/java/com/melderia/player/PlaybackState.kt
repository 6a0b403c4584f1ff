package com.melderia.player

/**
 * What the player is doing: a file is loaded, paused, at its end, its [duration] and [position] in
 * seconds, and the picture's width/height as shown ([displayAspect]).
 */
data class PlaybackState(
    val fileLoaded: Boolean = false,
    val paused: Boolean = false,
    val eofReached: Boolean = false,
    val duration: Double = 0.0,
    val position: Double = 0.0,
    val displayAspect: Double = 16.0 / 9.0,
)
