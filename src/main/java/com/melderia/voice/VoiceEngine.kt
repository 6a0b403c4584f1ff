/*
 * Declares what the controller needs from a platform's voice engine. That covers device lists and
 * selection, a media session to join and leave, transmit and mute switches, and the per-peer mix.
 * It also covers processing preferences, levels for the UI, and short sounds.
 */
package com.melderia.voice

import com.melderia.syncplay.VoiceMediaParams

/** A platform's voice engine: audio devices, capture and playback around a media session. */
interface VoiceEngine {
    /** The processing chain's fallback notice, or null when everything asked for runs. */
    fun statusNotice(): String?
    /** Called with true for a lost input device, false for a lost output device. */
    var onDeviceLost: ((Boolean) -> Unit)?
    /** Called when the voice server stops answering. */
    var onMediaLost: (() -> Unit)?
    suspend fun detectCapture(): VoiceCaptureKind
    /**
     * The controller treats false as an unreachable voice server and stays out of the room.
     */
    suspend fun connect(params: VoiceMediaParams): Boolean
    fun disconnect()
    fun setTransmitting(on: Boolean)
    fun setSelfMuted(muted: Boolean)
    fun setSelfDeaf(deaf: Boolean)
    fun setVoiceActivityMode(activity: Boolean)
    fun captureLevel(): Float
    /**
     * Participant ids as strings; the controller drops its own id from this set.
     */
    fun audibleParticipantIds(): Set<String>
    fun capturingSpeech(): Boolean
    fun setMicTest(active: Boolean)
    /**
     * The controller reads this right after setMicTest to learn whether the test really started.
     */
    fun isMicTestActive(): Boolean
    fun micTestLevel(): Float
    fun setInputGain(gain: Float)
    fun setOutputGain(gain: Float)
    fun setNoiseSuppression(on: Boolean)
    fun setEchoCancellation(on: Boolean)
    fun setAutoGainControl(on: Boolean)
    fun setAiNoiseSuppression(on: Boolean)
    fun setPreferredBitrate(bitrateBps: Int)
    fun setPreferredStereo(stereo: Boolean)
    fun setPeerMuted(participantId: String, muted: Boolean)
    fun setPeerVolume(participantId: String, volume: Float)
    fun listInputDevices(): List<VoiceAudioDevice>
    fun listOutputDevices(): List<VoiceAudioDevice>
    /** Null or empty selects the system default. */
    fun setInputDeviceId(id: String?)
    fun setOutputDeviceId(id: String?)
    fun playSound(kind: VoiceSound, volume: Float)
}
