package com.melderia.voice

import com.melderia.syncplay.VoiceMediaParams
import java.net.InetAddress
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class VoiceMediaSessionTest {
    private val host = InetAddress.getLoopbackAddress().hostAddress
    private val relay = VoiceRelay(host, 0)
    private val scope = CoroutineScope(Dispatchers.Default)
    private val tone = ShortArray(960) { (8000 * sin(2 * PI * 440 * it / 48000)).toInt().toShort() }

    @AfterTest
    fun stop() = relay.close()

    private suspend fun session(room: String, id: Int) = VoiceMediaSession(scope).also {
        assertTrue(it.connect(VoiceMediaParams(host, relay.port, room, senderParticipantId(id))))
    }

    /** [tx] talks for 300 ms; the loudest of the last 200 ms each listener plays out, as RMS. */
    private suspend fun talk(tx: VoiceMediaSession, vararg rx: VoiceMediaSession): List<Double> {
        val out = ShortArray(960)
        val loudest = DoubleArray(rx.size)
        repeat(15) { frame ->
            tx.offerCapturePcm(tone)
            delay(20)
            rx.forEachIndexed { i, r ->
                r.renderPlayback(out)
                if (frame >= 5) loudest[i] = maxOf(loudest[i], sqrt(out.sumOf { it.toDouble() * it } / out.size))
            }
        }
        return loudest.toList()
    }

    @Test
    fun `two sessions in a room hear each other through the relay, another room hears nothing`() = runBlocking<Unit> {
        val a = session("one", 11)
        val b = session("one", 12)
        val c = session("two", 13)
        a.setTransmitting(true)
        val (heard, other) = talk(a, b, c)
        assertTrue(heard in 4000.0..7000.0, "b heard $heard")
        assertEquals(0.0, other)
        assertEquals(setOf(11), b.audibleSenderIds())
        assertTrue(a.capturingSpeech())

        b.setPeerVolume(11, 0.5f)
        val half = talk(a, b).single()
        assertTrue(half in heard * 0.4..heard * 0.6, "half volume gave $half of $heard")
        b.setPeerMuted(11, true)
        assertEquals(0.0, talk(a, b).single())
        b.setPeerMuted(11, false)
        b.setSelfDeaf(true)
        assertEquals(0.0, talk(a, b).single())
        assertTrue(b.audibleSenderIds().isEmpty())
        b.setSelfDeaf(false)
        a.setSelfMuted(true)
        assertFalse(a.shouldCaptureAudio())
        assertEquals(0.0, talk(a, b).single())
        listOf(a, b, c).forEach { it.disconnect() }
    }

    @Test
    fun `the mic test plays the processed voice back and a dead relay is told`() = runBlocking<Unit> {
        val solo = VoiceMediaSession(scope)
        solo.startStandaloneMicTest()
        solo.setInputGain(0.5f)
        assertTrue(solo.shouldCaptureAudio() && solo.isStandaloneLoopback())
        solo.offerCapturePcm(tone)
        val out = ShortArray(960)
        solo.renderPlayback(out)
        assertTrue(out.indices.all { abs(out[it] - tone[it] / 2) <= 1 })
        assertTrue(solo.micTestLevel > 0.5f)
        // Noise suppression draws a steady hiss down; AGC then lifts quiet speech toward -21 dBFS.
        solo.setInputGain(1f)
        solo.setNoiseSuppression(true)
        val hiss = ShortArray(960) { if (it % 2 == 0) 150 else -150 }
        repeat(100) { solo.offerCapturePcm(hiss); solo.renderPlayback(out) }
        assertTrue(out.all { abs(it.toInt()) < 30 })
        solo.setAgcStageActive(true)
        val quiet = ShortArray(960) { (tone[it] / 8).toShort() }
        repeat(30) { solo.offerCapturePcm(quiet); solo.renderPlayback(out) }
        assertTrue(out.maxOf { it.toInt() } > 3000)

        var lost = false
        val s = session("one", 21)
        s.onTransportLost = { lost = true }
        relay.close()
        repeat(80) { if (!lost) delay(100) }
        assertTrue(lost)
        s.disconnect()
        assertFalse(VoiceMediaSession(scope).connect(VoiceMediaParams(host, relay.port, "one", "21")))
    }
}
