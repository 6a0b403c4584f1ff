/*
 * Persists voice chat preferences in a java.util.Properties under keys prefixed "voice.". store
 * writes every field as a string. load reads each key back and falls back to the matching field of
 * a default VoiceSettings when the key is missing or does not parse. It also clamps gains to 0..2
 * and the bitrate to 24,000..128,000 bps, so a hand-edited file cannot produce values outside
 * those ranges.
 */
package com.melderia.voice

import java.util.Properties

/** Voice chat preferences; empty device ids are the system defaults. */
data class VoiceSettings(
    val inputDeviceId: String = "",
    val outputDeviceId: String = "",
    val inputGain: Float = 1f,
    val outputGain: Float = 1f,
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val aiNoiseSuppression: Boolean = false,
    val bitrateBps: Int = 64_000,
    val stereo: Boolean = false,
) {
    /**
     * Every value goes in as a String, because Properties.getProperty, which load uses, returns
     * null for non-String values.
     */
    fun store(p: Properties) {
        p["voice.inputDevice"] = inputDeviceId
        p["voice.outputDevice"] = outputDeviceId
        p["voice.inputGain"] = inputGain.toString()
        p["voice.outputGain"] = outputGain.toString()
        p["voice.noiseSuppression"] = noiseSuppression.toString()
        p["voice.echoCancellation"] = echoCancellation.toString()
        p["voice.autoGainControl"] = autoGainControl.toString()
        p["voice.aiNoiseSuppression"] = aiNoiseSuppression.toString()
        p["voice.bitrate"] = bitrateBps.toString()
        p["voice.stereo"] = stereo.toString()
    }

    companion object {
        fun load(p: Properties): VoiceSettings {
            val d = VoiceSettings()
            // Only the exact lowercase "true" or "false" parse; "yes", "1" or "TRUE" give the
            // default.
            fun flag(key: String, default: Boolean) = p.getProperty(key)?.toBooleanStrictOrNull() ?: default
            // A stored 3.5 loads as 2.0 and -1 loads as 0.0; unparsable text gives the default
            // 1.0.
            fun gain(key: String, default: Float) = p.getProperty(key)?.toFloatOrNull()?.coerceIn(0f, 2f) ?: default
            // Device ids are taken as stored, so an empty string keeps meaning the system default.
            // A stored bitrate of 320000 loads as 128000, and 8000 loads as 24000.
            return VoiceSettings(
                inputDeviceId = p.getProperty("voice.inputDevice") ?: d.inputDeviceId,
                outputDeviceId = p.getProperty("voice.outputDevice") ?: d.outputDeviceId,
                inputGain = gain("voice.inputGain", d.inputGain),
                outputGain = gain("voice.outputGain", d.outputGain),
                noiseSuppression = flag("voice.noiseSuppression", d.noiseSuppression),
                echoCancellation = flag("voice.echoCancellation", d.echoCancellation),
                autoGainControl = flag("voice.autoGainControl", d.autoGainControl),
                aiNoiseSuppression = flag("voice.aiNoiseSuppression", d.aiNoiseSuppression),
                bitrateBps = p.getProperty("voice.bitrate")?.toIntOrNull()?.coerceIn(24_000, 128_000) ?: d.bitrateBps,
                stereo = flag("voice.stereo", d.stereo),
            )
        }
    }
}
