package com.melderia.voice

import com.melderia.data.SettingsStore
import com.melderia.desktop.DesktopVoiceEngine
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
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
        for (discord in listOf(false, true)) {
            voice.join("room", discordLobby = discord)
            val joined = until { it.joined }
            assertTrue(joined.showMicButton)
            // With no sound device (as here) no line opens, and the row says so.
            assertEquals(!micOpens, joined.notice.orEmpty().contains("No microphone"))
            voice.toggleMic()
            assertTrue(voice.ui.value.transmitting)
            voice.setMicTest(true)
            eventually { engine.isMicTestActive() }
            voice.setMicTest(false)
            voice.leave()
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
