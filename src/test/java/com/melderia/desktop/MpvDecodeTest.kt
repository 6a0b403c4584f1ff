/*
 * Decodes the sample through libmpv: one thumbnail frame at a given time and width, and a PCM
 * audio window at 11025 Hz. A missing file or a cancel callback returning true makes decode return
 * null.
 */
package com.melderia.desktop

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Frames and audio taken from the sample (see src/test/resources/README.md) through libmpv. */
class MpvDecodeTest {
    private val sample = File(javaClass.getResource("/sample.mkv")!!.toURI())

    @Test
    fun seekFrameHasTheAskedWidth() {
        val image = MpvSeekFrames.frame(sample.toURI().toString(), 1.5, 64)
        assertEquals(64, image?.width)
        // 64 wide at 16:9 gives 64 × 9 / 16 = 36 high.
        assertEquals(36, image?.height)
    }

    @Test
    fun decodesTheAskedWindowAt11025Hz() {
        var samples = 0
        var loud = 0
        val start = MpvAudioDecoder.decode(sample.toURI().toString(), 1.0, 1.5, listOf("jpn", "eng"), { buf, n ->
            samples += n
            // Samples beyond ±3000 count as loud, which a tone easily reaches.
            loud += (0 until n).count { buf[it] > 3000 || buf[it] < -3000 }
        }) { false }
        assertEquals(1.0, start)
        // 1.5 s at 11025 Hz is about 16538 samples, inside the tolerated range.
        assertTrue(samples in 16000..17500, "got $samples samples")
        assertTrue(loud > samples / 4, "the tone is there")
        assertNull(MpvAudioDecoder.decode(File(sample.parentFile, "missing.mkv").toURI().toString(), 0.0, 1.0, emptyList(), { _, _ -> }) { false })
        // The cancel check answers true at once, so decoding is abandoned and returns null.
        assertNull(MpvAudioDecoder.decode(sample.toURI().toString(), 0.0, 2.0, emptyList(), { _, _ -> }) { true })
    }
}
