package com.melderia.media

import java.util.Locale

/** ISO 639 language codes, two- and three-letter. */
private val languageCodes: Set<String> by lazy {
    Locale.getISOLanguages().flatMap { listOf(it, Locale(it).isO3Language) }.toSet()
}

/**
 * The language tag a subtitle file name carries before its extension, as in `movie.en.srt`,
 * `movie.jpn.ass` or `movie.pt-BR.srt`; null when there is none.
 */
fun String.sidecarLanguage(): String? {
    val parts = substringBeforeLast('.').split('.')
    if (parts.size < 2) return null
    return parts.last().takeIf { it.substringBefore('-').lowercase() in languageCodes }
}
