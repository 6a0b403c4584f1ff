package com.melderia.media

/** A subtitle file shown next to a video: its [url], a [title] for the menu, its [language] if known. */
data class ExternalSubtitle(val url: String, val title: String, val language: String?)
