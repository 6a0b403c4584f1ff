package com.melderia.voice

import com.melderia.data.SettingsStore
import com.melderia.desktop.DesktopVoiceEngine
import com.melderia.syncplay.VoiceMediaParams
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class VoiceControllerTest {
    private val host = InetAddress.getLoopbackAddress().hostAddress
    private val relay = VoiceRelay(host, 0)
    private val file = File(Files.createTempDirectory("voice").toFile(), "settings.properties")
    private val store = SettingsStore(file)
    private val engine = DesktopVoiceEngine()
    private val voice = VoiceController(CoroutineScope(SupervisorJob() + Dispatchers.Default), engine, "$host:${relay.port}", store.settings, store)

    @AfterTest
    fun stop() = relay.close()

    private suspend fun until(timeoutMs: Long = 5000, what: (VoiceUi) -> Boolean) = withTimeout(timeoutMs) { voice.ui.first(what) }

    private suspend fun eventually(what: () -> Boolean) = withTimeout(5000) { while (!what()) delay(20) }

    @Test
    fun `the desktop engine joins, switches the mic, tests it and leaves, also on the Discord path`() = runBlocking<Unit> {
        val micOpens = engine.detectCapture() == VoiceCaptureKind.OPEN
        val frame = ShortArray(960) { if (it % 20 < 10) 8000 else -8000 }
        val session = DesktopVoiceEngine::class.java.getDeclaredField("session").apply { isAccessible = true }
        for (discord in listOf(false, true)) {
            // Member 7 of the room talks and listens; with no sound device here, the test hands the engine's session
            // the frames its capture would.
            val other = VoiceMediaSession(CoroutineScope(Dispatchers.Default)).apply { setTransmitting(true) }
            assertTrue(other.connect(VoiceMediaParams(host, relay.port, "room", "7")))
            suspend fun talk(from: VoiceMediaSession) = repeat(25) { from.offerCapturePcm(frame); other.renderPlayback(ShortArray(960)); delay(20) }
            voice.join("room", discordLobby = discord)
            val joined = until { it.joined }
            assertTrue(joined.showMicButton)
            // With no sound device (as here) no line opens, and the row says so.
            assertEquals(!micOpens, joined.notice.orEmpty().contains("No microphone"))
            voice.toggleMic()
            assertTrue(voice.ui.value.transmitting)
            val mine = (session.get(engine) as AtomicReference<*>).get() as VoiceMediaSession
            talk(mine)
            assertTrue(other.audibleSenderIds().isNotEmpty())
            voice.setSelfMuted(true)
            talk(mine)
            assertTrue(other.audibleSenderIds().isEmpty())
            talk(other)
            assertEquals(setOf("7"), engine.audibleParticipantIds())
            if (discord) {
                voice.setSelfDeaf(true)
                talk(other)
                assertTrue(engine.audibleParticipantIds().isEmpty())
            }
            voice.setMicTest(true)
            eventually { engine.isMicTestActive() }
            voice.setMicTest(false)
            voice.leave()
            other.disconnect()
            val left = until { !it.joined }
            assertFalse(left.transmitting || left.showMicButton)
            eventually { !engine.isMicTestActive() && engine.audibleParticipantIds().isEmpty() }
        }
        // Without a room the mic test runs standalone.
        voice.setMicTest(true)
        eventually { engine.isMicTestActive() }
        voice.setMicTest(false)
        eventually { !engine.isMicTestActive() }

        voice.changeSettings { it.copy(stereo = true, bitrateBps = 96_000) }
        eventually { file.exists() && file.readText().contains("voice.bitrate=96000") }
        assertTrue(store.settings.value.voice.stereo)
    }

    @Test
    fun `turning the microphone off ends its capture`() = runBlocking<Unit> {
        TestMicrophone.on = true
        try {
            voice.join("room")
            until { it.joined }
            voice.toggleMic()
            eventually { TestMicrophone.reads > 10 }
            voice.toggleMic()
            eventually { Thread.getAllStackTraces().keys.none { it.name == "voice-capture" } }
        } finally {
            TestMicrophone.on = false
        }
    }

    @Test
    fun `an unreachable or vanished server is told`() = runBlocking<Unit> {
        voice.join("room")
        until { it.joined }
        relay.close()
        val lost = until(10_000) { !it.joined }
        assertTrue(lost.notice!!.contains("stopped answering"))
        voice.join("room")
        until { !it.joining && it.notice.orEmpty().startsWith("Could not reach") }
    }
}
