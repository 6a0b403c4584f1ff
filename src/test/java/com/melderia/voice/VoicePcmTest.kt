/*
 * Checks that VoicePcm.FrameAccumulator and StreamingResampler treat input split into uneven
 * chunks as one unbroken stream.
 */
package com.melderia.voice

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class VoicePcmTest {
    @Test
    fun `the accumulator regroups chunks into whole frames and clear drops the partial one`() {
        val acc = VoicePcm.FrameAccumulator(4)
        assertTrue(acc.push(shortArrayOf(1, 2, 3)).isEmpty())
        // The held 1, 2, 3 join 4 to make frame one; 5 to 8 make frame two; 9 and 10 stay pending.
        val frames = acc.push(shortArrayOf(4, 5, 6, 7, 8, 9, 10))
        assertEquals(listOf(listOf<Short>(1, 2, 3, 4), listOf<Short>(5, 6, 7, 8)), frames.map { it.toList() })
        acc.clear()
        // With 9 and 10 dropped, 11 to 14 make the only frame and 15 waits.
        assertContentEquals(shortArrayOf(11, 12, 13, 14), acc.push(shortArrayOf(11, 12, 13, 14, 15)).single())
    }

    @Test
    fun `the resampler keeps the stream's length and pitch across chunks`() {
        // Each triple is source rate, target rate and chunk size.
        for ((from, to, chunk) in listOf(Triple(44100, 48000, 441), Triple(48000, 16000, 960), Triple(16000, 48000, 333))) {
            val r = StreamingResampler(from, to)
            // Two seconds of a 440 Hz sine in odd chunks.
            val input = ShortArray(from * 2) { (10000 * sin(2 * PI * 440 * it / from)).toInt().toShort() }
            val out = input.toList().chunked(chunk).flatMap { r.push(it.toShortArray()).toList() }
            // Outputs after the last input sample wait for the next chunk.
            assertTrue(abs(out.size - to * 2) <= to / from + 1, "$from->$to gave ${out.size}")
            val crossings = out.zipWithNext().count { (a, b) -> a < 0 && b >= 0 }
            // Two seconds of a 440 Hz tone hold 880 cycles, so a pitch shift would move this
            // count.
            assertTrue(abs(crossings - 880) <= 2, "$from->$to crossings $crossings")
        }
    }
}
