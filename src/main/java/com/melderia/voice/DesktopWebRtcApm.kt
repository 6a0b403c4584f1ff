package com.melderia.voice

import dev.onvoid.webrtc.media.audio.AudioProcessing
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig

/**
 * WebRTC's audio processing (echo cancellation, adaptive digital AGC, noise suppression) through
 * webrtc-java, on 48 kHz PCM16 frames of 20 ms, fed to it as two 10 ms halves. Unavailable, and so
 * left out of the chain, when the native library will not load.
 */
class DesktopWebRtcApm(echoCancellationPref: Boolean, autoGainControlPref: Boolean, noiseSuppressionPref: Boolean) {
    private var apm: AudioProcessing? = runCatching { AudioProcessing() }
        .onFailure { println("DesktopWebRtcApm unavailable: $it") }
        .getOrNull()
    val isAvailable: Boolean get() = apm != null

    init {
        configure(echoCancellationPref, autoGainControlPref, noiseSuppressionPref)
    }

    @Synchronized fun configure(echo: Boolean, agc: Boolean, ns: Boolean) {
        val config = AudioProcessingConfig()
        config.echoCanceller.enabled = echo
        config.gainControl.enabled = agc
        config.gainControl.adaptiveDigital.enabled = agc
        config.noiseSuppression.enabled = ns
        config.noiseSuppression.level = AudioProcessingConfig.NoiseSuppression.Level.MODERATE
        apm?.applyConfig(config)
    }

    /** The near-end (microphone) frame, processed. */
    @Synchronized fun processCaptureFrame20ms(frame: ShortArray, channels: Int): ShortArray {
        val a = apm ?: return frame
        return run(frame, channels) { src, cfg, dst -> a.processStream(src, cfg, cfg, dst) }
    }

    /** The far-end (playback) frame, so echo cancellation knows what the speakers play. */
    @Synchronized fun processReverseFrame20ms(frame: ShortArray, channels: Int) {
        val a = apm ?: return
        run(frame, channels) { src, cfg, dst -> a.processReverseStream(src, cfg, cfg, dst) }
    }

    @Synchronized fun close() {
        apm?.dispose()
        apm = null
    }

    private fun run(
        frame: ShortArray,
        channels: Int,
        process: (ByteArray, AudioProcessingStreamConfig, ByteArray) -> Int,
    ): ShortArray {
        val cfg = AudioProcessingStreamConfig(48000, channels)
        val chunk = 480 * channels
        val out = frame.copyOf()
        val dst = ByteArray(chunk * 2)
        var at = 0
        while (at + chunk <= frame.size) {
            val src = VoicePcm.monoToInterleavedPcm16(frame.copyOfRange(at, at + chunk), 1)
            if (process(src, cfg, dst) == 0) {
                for (i in 0 until chunk) out[at + i] = ((dst[i * 2 + 1].toInt() shl 8) or (dst[i * 2].toInt() and 0xFF)).toShort()
            }
            at += chunk
        }
        return out
    }
}
