/*
 * Lists and opens javax.sound.sampled capture and playback lines, naming each device by its mixer
 * name, with the empty id as the system default. Listing scans every mixer for a line of the
 * wanted class. Opening maps an id back to the first mixer with that name. It then tries each rate
 * in turn until a line both opens and starts. Every call rescans the mixers, so nothing is kept
 * between calls.
 */
package com.melderia.voice

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine

/**
 * Audio devices over javax.sound.sampled. A device id is its mixer name; the empty id (or null)
 * is the system default, which is always listed first.
 */
object JvmVoiceDevices {
    data class Device(val id: String, val label: String)

    // 48 kHz first; the engine resamples whatever else a device accepts.
    private val rates = listOf(48000f, 44100f, 32000f, 16000f)

    fun listInputs(): List<Device> = list(TargetDataLine::class.java)

    fun listOutputs(): List<Device> = list(SourceDataLine::class.java)

    fun openCapture(id: String?, frameSamples: Int): TargetDataLine? = open(id, TargetDataLine::class.java, 1, frameSamples)

    fun openPlayback(id: String?, frameSamples: Int, channels: Int): SourceDataLine? =
        open(id, SourceDataLine::class.java, channels, frameSamples)

    /** The default is always available; a named device while its mixer is still listed. */
    fun isAvailable(id: String?, isInput: Boolean): Boolean =
        id.isNullOrEmpty() || (if (isInput) listInputs() else listOutputs()).any { it.id == id }

    private fun list(type: Class<out Line>): List<Device> {
        // Any failure while scanning the mixers gives no named devices rather than an error, so
        // the default entry is still returned.
        val named = runCatching {
            AudioSystem.getMixerInfo().filter { info ->
                AudioSystem.getMixer(info).targetLineInfo.plus(AudioSystem.getMixer(info).sourceLineInfo)
                    .any { type.isAssignableFrom(it.lineClass) }
            }.map { Device(it.name, "${it.name} (${it.description})") }
        }.getOrDefault(emptyList())
        return listOf(Device("", "System default")) + named
    }

    private fun <T : DataLine> open(id: String?, type: Class<T>, channels: Int, frameSamples: Int): T? {
        // An id that names no current mixer returns null from open at once. A null or empty id
        // leaves mixer null, so AudioSystem's default line is used.
        val mixer = id?.takeIf { it.isNotEmpty() }?.let { name ->
            AudioSystem.getMixerInfo().firstOrNull { it.name == name } ?: return null
        }
        for (rate in rates) {
            val format = AudioFormat(rate, 16, channels, true, false)
            val info = DataLine.Info(type, format)
            val line = runCatching {
                type.cast(if (mixer == null) AudioSystem.getLine(info) else AudioSystem.getMixer(mixer).getLine(info))
            }.getOrNull() ?: continue
            // Four frames of buffer at the line's rate keep latency low without underruns.
            val bytes = (rate.toInt() / 50).coerceAtLeast(frameSamples * rate.toInt() / 48000) * channels * 2 * 4
            // The buffer size above is the larger of 20 ms and one frameSamples frame at this
            // rate, times channels, 2 bytes and 4. At 48000 Hz mono with 960 samples that is
            // max(960, 960) × 1 × 2 × 4 = 7680 bytes; at 44100 Hz it is 882 × 8 = 7056.
            val opened = runCatching {
                when (line) {
                    is TargetDataLine -> line.open(format, bytes)
                    is SourceDataLine -> line.open(format, bytes)
                }
                line.start()
            }
            if (opened.isSuccess) return line
            // A line that fails to open or start is closed before the next, lower rate is tried;
            // after the last rate, open returns null.
            runCatching { line.close() }
        }
        return null
    }
}
