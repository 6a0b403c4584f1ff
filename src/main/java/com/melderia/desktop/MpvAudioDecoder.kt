package com.melderia.desktop

import com.melderia.local.FileLocalLibrary
import com.melderia.player.desktop.MpvAudioGrabber
import com.melderia.tracking.detect.AudioDecoder

/**
 * Fingerprinting's decoder: a libmpv grabber decodes audio from the given start and hands the
 * samples to the sink as they are decoded.
 */
internal object MpvAudioDecoder : AudioDecoder {
    override fun duration(uri: String): Double? =
        MpvAudioGrabber.duration(pathOf(uri))

    /**
     * Languages are joined with commas, so ["jpn", "eng"] becomes "jpn,eng".
     */
    override fun decode(
        uri: String,
        start: Double,
        seconds: Double,
        languages: List<String>,
        sink: (samples: ShortArray, size: Int) -> Unit,
        cancelled: () -> Boolean,
    ): Double? {
        // Grabbed at 11025 Hz; `start` is returned only when the grab succeeded.
        val grabbed = MpvAudioGrabber.grab(
            pathOf(uri),
            start,
            seconds,
            11025,
            languages.joinToString(","),
            sink,
            cancelled,
        )
        // A failed or unfinished grab gives null, never a partial start.
        return start.takeIf { grabbed }
    }

    /** libmpv is given a filesystem path rather than a `file:` URI. */
    private fun pathOf(uri: String): String =
        if (uri.startsWith("file:")) FileLocalLibrary.pathOf(uri).toString() else uri
}
