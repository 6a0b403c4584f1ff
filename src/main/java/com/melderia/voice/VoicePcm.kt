/*
 * Turns mono samples into interleaved little-endian PCM16 bytes and cuts a sample stream into
 * frames of a fixed size.
 */
package com.melderia.voice

/** PCM helpers shared by the capture and playback paths. */
object VoicePcm {
    /** Little-endian PCM16 with each mono sample repeated into [channels] channels. */
    fun monoToInterleavedPcm16(mono: ShortArray, channels: Int): ByteArray {
        val out = ByteArray(mono.size * channels * 2)
        var o = 0
        for (s in mono) {
            val v = s.toInt()
            repeat(channels) {
                // The low byte goes first, then the high byte, so 258 is written as 2 then 1.
                out[o++] = v.toByte()
                out[o++] = (v shr 8).toByte()
            }
        }
        return out
    }

    /** Regroups chunks of any size into frames of exactly [frameSamples] samples. */
    class FrameAccumulator(private val frameSamples: Int) {
        private val buf = ShortArray(frameSamples)
        private var fill = 0

        fun push(chunk: ShortArray): List<ShortArray> {
            val frames = ArrayList<ShortArray>()
            var i = 0
            while (i < chunk.size) {
                // Copies as much as fits in the current frame. With 960-sample frames, 100 already
                // filled and a 2000-sample chunk, 860 samples close one frame, 960 fill another,
                // and 180 stay.
                val n = minOf(frameSamples - fill, chunk.size - i)
                chunk.copyInto(buf, fill, i, i + n)
                fill += n
                i += n
                if (fill == frameSamples) {
                    // Copied because buf is reused for the next frame.
                    frames += buf.copyOf()
                    fill = 0
                }
            }
            return frames
        }

        fun clear() {
            fill = 0
        }
    }
}
