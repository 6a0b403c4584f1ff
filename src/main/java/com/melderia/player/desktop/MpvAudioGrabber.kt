/*
 * Runs throwaway libmpv handles with no video and no sound device. One handle loads a file paused
 * only to read its duration. The other lets mpv's pcm output write raw samples into a temporary
 * file, which this code reads just behind mpv and passes on to the caller. Both wait through
 * MpvCore.loadAndAwait, bounded by a deadline or by the caller's cancel check. Both turn any
 * failure into null or false.
 */
package com.melderia.player.desktop

import java.io.File
import java.io.RandomAccessFile
import kotlin.math.min

/** Decodes audio with a libmpv handle of its own (mpv's PCM writer into a temporary file). */
object MpvAudioGrabber {
    /** [path]'s length in seconds; null when it cannot be opened or has none. */
    fun duration(path: String): Double? = runCatching {
        MpvCore(mapOf("vo" to "null", "ao" to "null", "pause" to "yes")).use { core ->
            val deadline = System.currentTimeMillis() + 30_000
            // Gives up after 30 s. FileLoaded is accepted so the duration can be read without
            // playing; EndFile lets a file that fails to open end the wait early.
            val event = core.loadAndAwait(path, { it is MpvEvent.FileLoaded || it is MpvEvent.EndFile }) {
                System.currentTimeMillis() < deadline
            }
            if (event == MpvEvent.FileLoaded) core.getProperty("duration")?.toDoubleOrNull() else null
        }
    }.getOrNull()

    /**
     * Decodes [seconds] of [path]'s audio from [start], mono 16-bit at [sampleRate], from the track
     * that best matches [languages] (comma-separated), handing samples to [sink] as they are written.
     * True only when that window (up to the end of the file) was decoded and not [cancelled].
     */
    fun grab(
        path: String,
        start: Double,
        seconds: Double,
        sampleRate: Int,
        languages: String,
        sink: (ShortArray, Int) -> Unit,
        cancelled: () -> Boolean,
    ): Boolean {
        val pcm = File.createTempFile("melderia-audio", ".pcm")
        try {
            val options = mutableMapOf(
                "vo" to "null",
                "vid" to "no",
                "sid" to "no",
                "ao" to "pcm",
                "ao-pcm-file" to pcm.absolutePath,
                "ao-pcm-waveheader" to "no",
                "audio-format" to "s16",
                "audio-channels" to "mono",
                "audio-samplerate" to sampleRate.toString(),
                "start" to start.toString(),
                "length" to seconds.toString(),
                "hr-seek" to "yes",
            )
            if (languages.isNotBlank()) options["alang"] = languages
            var duration: Double? = null
            var total = 0L
            // The file is opened before mpv starts writing, so each read carries on where the last
            // one stopped as the file grows.
            RandomAccessFile(pcm, "r").use { input ->
                val bytes = ByteArray(64 * 1024)
                val samples = ShortArray(bytes.size / 2)
                var carry = -1 // a lone low byte left over from the last read
                // Hands on what mpv has written so far.
                fun drain() {
                    while (true) {
                        val n = input.read(bytes)
                        if (n <= 0) return
                        var count = 0
                        var i = 0
                        if (carry >= 0) {
                            samples[count++] = ((bytes[0].toInt() shl 8) or carry).toShort()
                            i = 1
                            carry = -1
                        }
                        while (i + 1 < n) {
                            // Each sample is put together low byte first. The high byte keeps its
                            // sign through shl, so low 0x34 and high 0xFF give -204.
                            samples[count++] = ((bytes[i + 1].toInt() shl 8) or (bytes[i].toInt() and 0xff)).toShort()
                            i += 2
                        }
                        // An odd byte count leaves one low byte to pair with the first byte of the
                        // next read. samples still fits: 65536 bytes plus a carried byte make at
                        // most 32768 samples.
                        if (i < n) carry = bytes[i].toInt() and 0xff
                        total += count
                        if (count > 0) sink(samples, count)
                    }
                }
                val end = MpvCore(options).use { core ->
                    core.observe("duration") { v -> v?.toDoubleOrNull()?.let { duration = it } }
                    // Draining on every 50 ms poll streams samples to sink while mpv is still
                    // decoding.
                    core.loadAndAwait(path, { it is MpvEvent.EndFile }) { drain(); !cancelled() }
                } as MpvEvent.EndFile?
                if (end?.reason != "eof" || cancelled()) return false
                // The handle is closed by now, so this picks up whatever was written since the
                // last poll.
                drain()
            }
            // The window is cut at the end of the file. Start 100, seconds 30 and duration 110
            // give 10 s, so at 16000 Hz at least 152000 samples (95%) are needed.
            val window = min(start + seconds, duration ?: (start + seconds)) - start
            return total > 0 && total >= window * sampleRate * 0.95
        } catch (_: Exception) {
            return false
        } finally {
            pcm.delete()
        }
    }
}
