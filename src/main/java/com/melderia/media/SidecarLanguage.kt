package com.melderia.media

/**
 * The language tag a subtitle file name carries before its extension, as in `movie.en.srt` or
 * `movie.pt-BR.ass`; null when there is none.
 */
fun String.sidecarLanguage(): String? {
    val parts = substringBeforeLast('.').split('.')
    if (parts.size < 2) return null
    return parts.last().takeIf { Regex("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,4})?").matches(it) }
}
