// Stand-in for the Discord lobby voice (Discord Game SDK): there is no Discord client here, so it
// accepts every call, keeps the lobby-side settings it is given and hears nobody, which lets
// DesktopVoiceEngine's Discord branches run against the relay session.
package com.melderia.voice

import com.melderia.syncplay.VoiceMediaParams
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

@Suppress("UNUSED_PARAMETER")
class DiscordVoiceEngine(scope: CoroutineScope) {
    @Volatile private var config = DiscordAudioConfig()
    @Volatile private var outputGain = 1f
    private val peerVolumes = ConcurrentHashMap<String, Float>()

    suspend fun connect(params: VoiceMediaParams): Boolean {
        println("DiscordVoice stand-in: lobby ${params.room} joined without a Discord client")
        return true
    }

    fun disconnect() {
        config = DiscordAudioConfig()
        peerVolumes.clear()
    }

    fun audioConfig(): DiscordAudioConfig = config
    fun setSelfDeaf(deaf: Boolean) { config = config.copy(selfDeaf = deaf) }
    fun setSelfMuted(muted: Boolean) { config = config.copy(selfMuted = muted) }
    fun setOutputGain(gain: Float) { outputGain = gain }

    /** Discord's output volume runs 0..200 %, i.e. an amplitude of 0..2. */
    fun outputAmplitude(): Float = outputGain.coerceIn(0f, 2f)
    fun setPeerVolume(participantId: String, volume: Float) { peerVolumes[participantId] = volume }
    fun peerAmplitude(participantId: String): Float = (peerVolumes[participantId] ?: 1f).coerceIn(0f, 2f)

    fun captureLevel(): Float = 0f
    fun audibleParticipantIds(): Set<String> = emptySet()
    fun capturingSpeech(): Boolean = false
    fun isMicTestActive(): Boolean = false
    fun micTestLevel(): Float = 0f

    // Lobby-side settings with no Discord client to hand them to.
    fun setTransmitting(on: Boolean) {}
    fun setVoiceActivityMode(activity: Boolean) {}
    fun setMicTest(active: Boolean) {}
    fun setInputGain(gain: Float) {}
    fun setNoiseSuppression(on: Boolean) {}
    fun setEchoCancellation(on: Boolean) {}
    fun setAutoGainControl(on: Boolean) {}
    fun setAiNoiseSuppression(on: Boolean) {}
    fun setPreferredBitrate(bitrateBps: Int) {}
    fun setPreferredStereo(stereo: Boolean) {}
    fun setPeerMuted(participantId: String, muted: Boolean) {}
    fun setInputDeviceId(id: String?) {}
    fun setOutputDeviceId(id: String?) {}
}
