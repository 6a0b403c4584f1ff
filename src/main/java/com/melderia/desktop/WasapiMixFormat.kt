package com.melderia.desktop

/**
 * A WASAPI endpoint's shared-mode mix format, read from the WAVEFORMATEX(TENSIBLE) that
 * IAudioClient::GetMixFormat hands out. [bitsPerSample] is the container size of one sample.
 */
data class WasapiMixFormat(
    val sampleRate: Int,
    val channels: Int,
    val floatSamples: Boolean,
    val bitsPerSample: Int,
)
