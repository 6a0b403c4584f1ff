/*
 * Resamples a mono PCM16 stream chunk by chunk by linear interpolation, carrying a fractional
 * position and the previous chunk's last sample between calls.
 */
package com.melderia.voice

/**
 * Linear-interpolating mono resampler that keeps its phase across [push] calls, so a stream cut
 * into chunks of any size comes out at exactly [toRate] / [fromRate] times its length; outputs that
 * fall after the last input sample come with the next chunk.
 */
class StreamingResampler(private val fromRate: Int, private val toRate: Int) {
    // Position of the next output sample in input samples, times toRate; input index -1 is [last].
    private var pos = 0L
    private var last: Short = 0

    fun push(input: ShortArray): ShortArray {
        val n = input.size
        if (n == 0) return input
        val out = ShortArray(((n.toLong() * toRate - pos) / fromRate + 2).toInt().coerceAtLeast(0))
        var count = 0
        while (pos <= (n - 1).toLong() * toRate) {
            // pos stays above -toRate, so i is at least -1, which reads last. Going from 1 to 2 Hz
            // on 3 samples gives 5 outputs and leaves pos at -1, so the next chunk starts halfway
            // between last and its first sample.
            val i = Math.floorDiv(pos, toRate.toLong()).toInt()
            val frac = (pos - i.toLong() * toRate).toDouble() / toRate
            val a = if (i < 0) last.toDouble() else input[i].toDouble()
            val b = if (frac == 0.0) a else input[i + 1].toDouble()
            out[count++] = (a + (b - a) * frac).toInt().toShort()
            pos += fromRate
        }
        pos -= n.toLong() * toRate
        last = input[n - 1]
        return out.copyOf(count)
    }
}
