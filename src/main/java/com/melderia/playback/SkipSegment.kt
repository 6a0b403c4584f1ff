package com.melderia.playback

/** A skippable part of the playing file (an opening or ending chapter), [start] to [end] in seconds. */
data class SkipSegment(val title: String, val start: Double, val end: Double)
