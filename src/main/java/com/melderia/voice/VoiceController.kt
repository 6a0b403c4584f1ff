/*
 * Holds the voice UI state and drives a VoiceEngine from it. Each public call checks and updates
 * the state at once on the caller's thread, then queues the engine work. Engine callbacks for a
 * lost device or a silent server go through the same queue. A coroutine polls the engine every 100
 * ms and merges speaking peers and levels into the state. Settings changes are saved through the
 * store and then applied to the engine in full.
 */
package com.melderia.voice

import com.melderia.data.Settings
import com.melderia.data.SettingsStore
import com.melderia.syncplay.VoiceMediaParams
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Voice chat for the room screen and the player: joins a room on the relay at [server]
 * (`host:port`, from `melderia.voiceServer`), switches the mic, runs the mic test and keeps the
 * voice settings. Engine calls run one at a time off the caller's thread, in the order made.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class VoiceController(
    private val scope: CoroutineScope,
    private val engine: VoiceEngine,
    private val server: String?,
    val settings: StateFlow<Settings>,
    private val store: SettingsStore,
) {
    private val state = MutableStateFlow(VoiceUi(serverSet = server != null))
    val ui: StateFlow<VoiceUi> = state.asStateFlow()
    /**
     * limitedParallelism(1) runs at most one engine block's code at a time. A block that suspends,
     * as join does in detectCapture and connect, lets the next queued block start meanwhile.
     */
    private val engineThread = Dispatchers.IO.limitedParallelism(1)
    /**
     * A random id from 1 to Int.MAX_VALUE - 1, in decimal and fixed for this controller, so
     * participantSenderId turns it back into a positive relay sender id.
     */
    private val selfId = senderParticipantId(Random.nextInt(1, Int.MAX_VALUE))

    init {
        engine.onDeviceLost = { input -> onEngine { deviceLost(input) } }
        engine.onMediaLost = {
            onEngine {
                // Checked on the engine thread, so a loss reported after leave changes nothing.
                if (state.value.joined) {
                    tell("The voice server stopped answering; you left the voice room")
                    leftRoom()
                    engine.disconnect()
                }
            }
        }
        // Queued first, so the saved settings and the device lists reach the engine and the state
        // before any later call.
        onEngine {
            apply(settings.value.voice)
            refreshDevicesNow()
        }
        // Follows who speaks and the mic test level.
        scope.launch(Dispatchers.Default) {
            while (true) {
                // The own id is removed so the local voice never shows as a peer.
                val audible = engine.audibleParticipantIds() - selfId
                val speaking = engine.capturingSpeech()
                val level = engine.micTestLevel()
                val capture = engine.captureLevel()
                state.update { s ->
                    val known = s.peers.map { it.id }.toSet()
                    // Known peers keep their mute and volume and only change speaking. Unknown
                    // audible ids are added only while joined, and peers leave the list only
                    // through leftRoom.
                    val peers = s.peers.map { it.copy(speaking = it.id in audible) } +
                        (if (s.joined) audible - known else emptySet()).map { VoicePeer(it, speaking = true) }
                    s.copy(speaking = s.transmitting && speaking, peers = peers, micTestLevel = if (s.micTest) level else 0f, captureLevel = if (s.transmitting) capture else 0f)
                }
                delay(100)
            }
        }
    }

    fun join(room: String, discordLobby: Boolean = false) {
        // A null server, or text after the last colon that is not an integer, gives a null port
        // and stops the join with a notice.
        val address = server?.let { s -> s.substringBeforeLast(':') to s.substringAfterLast(':').toIntOrNull() }
        if (address?.second == null) return tell("Voice needs melderia.voiceServer=host:port")
        if (state.value.joined || state.value.joining || room.isBlank()) return
        // joining is set before the engine runs, so a second join while connecting returns at the
        // guard above.
        state.update { it.copy(joining = true, room = room, discordLobby = discordLobby, micTest = false, notice = null) }
        onEngine {
            val capture = engine.detectCapture()
            // The port was checked non-null before queuing. On failure joining is reset so join
            // can be tried again.
            if (!engine.connect(VoiceMediaParams(address.first, address.second!!, room, selfId, discordLobby))) {
                state.update { it.copy(joining = false) }
                return@onEngine tell("Could not reach the voice server at $server")
            }
            // Mute and volume that the state holds for peers are pushed to the new session.
            state.value.peers.forEach {
                engine.setPeerMuted(it.id, it.muted)
                engine.setPeerVolume(it.id, it.volume)
            }
            val noMic = "No microphone could be opened; you can listen but not talk".takeIf { capture == VoiceCaptureKind.NONE }
            state.update {
                // Both notices, when present, are joined with " · "; with neither, the notice is
                // cleared.
                it.copy(joining = false, joined = true, notice = listOfNotNull(noMic, engine.statusNotice()).joinToString(" · ").ifEmpty { null })
            }
            engine.playSound(VoiceSound.JOIN, SOUND_VOLUME)
        }
    }

    fun leave() {
        if (!state.value.joined) return
        // The state leaves the room at once; disconnect and the leave sound follow on the engine
        // thread.
        leftRoom()
        onEngine {
            engine.disconnect()
            engine.playSound(VoiceSound.LEAVE, SOUND_VOLUME)
        }
    }

    /** Transmitting on or off, with the mic sound; only while joined. */
    fun toggleMic() {
        if (!state.value.joined) return
        val on = !state.value.transmitting
        state.update { it.copy(transmitting = on) }
        onEngine {
            engine.setTransmitting(on)
            engine.playSound(if (on) VoiceSound.MIC_ON else VoiceSound.MIC_OFF, SOUND_VOLUME)
        }
    }

    /** Stops sending your voice; only while joined. */
    fun setSelfMuted(muted: Boolean) {
        if (!state.value.joined) return
        state.update { it.copy(selfMuted = muted) }
        // Read on the caller's thread, so the queued block restores the transmit state as it was
        // when unmuting was asked.
        val transmitting = state.value.transmitting
        onEngine {
            engine.setSelfMuted(muted)
            // The engine starts capture again on unmuting only through setTransmitting.
            if (!muted) engine.setTransmitting(transmitting)
        }
    }

    /** Hears nobody; only while joined in a Discord lobby, as the engine acts on it only there. */
    fun setSelfDeaf(deaf: Boolean) {
        if (!state.value.joined || !state.value.discordLobby) return
        state.update { it.copy(deafened = deaf) }
        onEngine { engine.setSelfDeaf(deaf) }
    }

    /** Discord's voice activity mode; only while joined in a Discord lobby, like deafen. */
    fun setVoiceActivityMode(on: Boolean) {
        if (!state.value.joined || !state.value.discordLobby) return
        state.update { it.copy(voiceActivity = on) }
        onEngine { engine.setVoiceActivityMode(on) }
    }

    /** Plays your own processed voice back; without a room the engine runs it on its own. */
    fun setMicTest(on: Boolean) {
        // The state shows the test as on before the engine confirms it. The queued block turns it
        // back off if the engine did not start it.
        state.update { it.copy(micTest = on, micTestLevel = 0f) }
        onEngine {
            engine.setMicTest(on)
            if (on && !engine.isMicTestActive()) {
                state.update { it.copy(micTest = false) }
                tell("The mic test could not start")
            }
        }
    }

    fun setPeerMuted(id: String, muted: Boolean) = changePeer(id) { it.copy(muted = muted) }

    /**
     * Volume is clamped to 0..2, so 3.5 becomes 2 and -1 becomes 0.
     */
    fun setPeerVolume(id: String, volume: Float) = changePeer(id) { it.copy(volume = volume.coerceIn(0f, 2f)) }

    /** Saves a change of the voice settings and hands the result to the engine. */
    fun changeSettings(change: (VoiceSettings) -> VoiceSettings) = onEngine {
        // The settings are read when the block runs on the engine thread, not when it was queued.
        val next = change(settings.value.voice)
        store.saveVoice(next)
        apply(next)
        if (state.value.joined) state.update { it.copy(notice = engine.statusNotice()) }
    }

    fun refreshDevices() = onEngine { refreshDevicesNow() }

    private fun changePeer(id: String, change: (VoicePeer) -> VoicePeer) {
        state.update { s -> s.copy(peers = s.peers.map { if (it.id == id) change(it) else it }) }
        // An id not in the peer list returns here without touching the engine.
        val peer = state.value.peers.firstOrNull { it.id == id } ?: return
        onEngine {
            engine.setPeerMuted(id, peer.muted)
            engine.setPeerVolume(id, peer.volume)
        }
    }

    /**
     * Sends every voice setting to the engine in one pass; used at start and after each settings
     * change.
     */
    private fun apply(v: VoiceSettings) {
        engine.setInputDeviceId(v.inputDeviceId)
        engine.setOutputDeviceId(v.outputDeviceId)
        engine.setInputGain(v.inputGain)
        engine.setOutputGain(v.outputGain)
        engine.setNoiseSuppression(v.noiseSuppression)
        engine.setEchoCancellation(v.echoCancellation)
        engine.setAutoGainControl(v.autoGainControl)
        engine.setAiNoiseSuppression(v.aiNoiseSuppression)
        engine.setPreferredBitrate(v.bitrateBps)
        engine.setPreferredStereo(v.stereo)
    }

    private fun leftRoom() {
        // Resets every per-room flag; room and discordLobby keep their last values until the next
        // join.
        state.update { it.copy(joined = false, transmitting = false, speaking = false, peers = emptyList(), micTest = false, selfMuted = false, deafened = false, voiceActivity = false) }
    }

    private suspend fun deviceLost(input: Boolean) {
        val v = settings.value.voice
        // The lost device's id is saved as empty, the system default, before the device lists are
        // read again.
        store.saveVoice(if (input) v.copy(inputDeviceId = "") else v.copy(outputDeviceId = ""))
        refreshDevicesNow()
        tell(if (input) "The microphone was lost; using the system default" else "The speakers were lost; using the system default")
    }

    private fun refreshDevicesNow() {
        val inputs = engine.listInputDevices()
        val outputs = engine.listOutputDevices()
        state.update { it.copy(inputs = inputs, outputs = outputs) }
    }

    private fun tell(notice: String) = state.update { it.copy(notice = notice) }

    private fun onEngine(block: suspend () -> Unit) {
        // Launched in the controller's scope, so nothing more runs once that scope is cancelled.
        scope.launch(engineThread) { block() }
    }

    private companion object {
        const val SOUND_VOLUME = 0.5f
    }
}
