package com.melderia.tracking.detect

/** Decodes a stream's audio for fingerprinting. */
interface AudioDecoder {
    /** The stream's length in seconds; null when unknown. */
    fun duration(uri: String): Double?

    /**
     * Decodes [seconds] of audio from [start] (mono 16-bit), handing samples to [sink] as they come,
     * from the audio track that best matches [languages]. Gives back the start of what was decoded,
     * or null when the window could not be decoded or [cancelled] said stop.
     */
    fun decode(
        uri: String,
        start: Double,
        seconds: Double,
        languages: List<String>,
        sink: (floats: ShortArray, size: Int) -> Unit,
        cancelled: () -> Boolean,
    ): Double?
}
