/*
 * Runs desktop voice audio: it opens a media session, plus a Discord engine for Discord lobbies,
 * then runs a playout thread and a capture thread around that session. The playout thread renders
 * the mix into WASAPI or a JavaSound line, and the capture thread reads the microphone, passes
 * each frame through WebRTC APM and DeepFilterNet stages, and offers it to the session. Both
 * threads loop only while the session AtomicReference still holds the instance they started with,
 * so replacing or clearing it ends them. Processor objects and the active chain are rebuilt under
 * chainLock whenever a preference or the session mode changes, and a coroutine polls devices every
 * 1.5 s, falling back to the system default when a chosen device disappears.
 */
package com.melderia.desktop

import com.melderia.syncplay.VoiceMediaParams
import com.melderia.voice.DeepFilterNetProcessor
import com.melderia.voice.DesktopWebRtcApm
import com.melderia.voice.DiscordAudioConfig
import com.melderia.voice.DiscordVoiceEngine
import com.melderia.voice.JvmVoiceDevices
import com.melderia.voice.StreamingResampler
import com.melderia.voice.VoiceAudioDevice
import com.melderia.voice.VoiceCaptureKind
import com.melderia.voice.VoiceChainPlatform
import com.melderia.voice.VoiceEngine
import com.melderia.voice.VoiceMediaSession
import com.melderia.voice.VoicePcm
import com.melderia.voice.VoiceProcessingChain
import com.melderia.voice.VoiceSound
import com.melderia.voice.participantSenderId
import com.melderia.voice.senderParticipantId
import java.io.BufferedInputStream
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Desktop voice engine: JavaSound / WASAPI audio I/O with optional Discord lobby routing.
 */
class DesktopVoiceEngine : VoiceEngine {

    /**
     * SupervisorJob keeps one failing child coroutine, such as the device watch, from cancelling
     * the scope that the Discord engine and every media session also run in.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds the most recent sound effect; playSound closes it before opening the next one, and
     * disconnect closes it too.
     */
    private var clip: Clip? = null
    /**
     * The playout loop, the capture loop and the device watch compare against this reference by
     * identity. getAndSet(null) in disconnect hands the old session to exactly one caller.
     */
    private val session = AtomicReference<VoiceMediaSession?>(null)
    private val discordEngine = DiscordVoiceEngine(scope)
    /**
     * True only between a successful discordEngine.connect and the matching disconnect. It is
     * volatile because the capture thread and the watch coroutine read it.
     */
    @Volatile
    private var activeDiscord: Boolean = false
    private var captureThread: Thread? = null
    private var captureLine: TargetDataLine? = null
    private var playbackLine: SourceDataLine? = null
    private var wasapiRender: WasapiRender? = null
    private var wasapiCapture: WasapiCapture? = null
    /**
     * Set by openPlayback for the default output on Windows, cleared by closePlaybackLine or when
     * the playout loop cannot open a WASAPI render stream.
     */
    @Volatile
    private var preferWasapiPlayback = false
    /**
     * After one failed WASAPI open, this stops the playout loop from retrying on every iteration
     * until openPlayback resets it.
     */
    @Volatile
    private var wasapiPlaybackFailed = false
    /**
     * Null means the system default; the setters turn empty ids into null before storing them.
     */
    private var inputDeviceId: String? = null
    private var outputDeviceId: String? = null
    @Volatile
    private var playoutThread: Thread? = null
    private var watchJob: Job? = null
    /**
     * Frame length in samples at 48 kHz, copied from the session before playback opens; 960
     * samples at 48000 Hz is 20 ms.
     */
    private var frameSamples = 960
    @Volatile private var inputGain = 1f
    @Volatile private var outputGain = 1f
    @Volatile private var noiseSuppressionPref = true
    @Volatile private var echoCancellationPref = true
    @Volatile private var autoGainControlPref = true
    @Volatile private var aiNoiseSuppressionPref = true
    /**
     * Kept within 24 000..128 000 by setPreferredBitrate and reapplied to each new session in
     * connect.
     */
    @Volatile private var preferredBitrateBps = 128_000
    @Volatile private var preferredStereoMode = true

    /**
     * Guards webRtcApm, deepFilterNet and the rebuild of currentChain. The capture thread reads
     * those fields without taking it.
     */
    private val chainLock = Any()
    private var webRtcApm: DesktopWebRtcApm? = null
    private var deepFilterNet: DeepFilterNetProcessor? = null
    @Volatile
    private var dfnLoadFailedReason: String? = null
    @Volatile
    private var currentChain: VoiceProcessingChain = VoiceProcessingChain.build(
        platform = VoiceChainPlatform.DESKTOP,
        lobbyConnected = true,
        aiNoiseSuppressionPref = true,
    )

    fun activeProcessingChain(): VoiceProcessingChain = currentChain
    override fun statusNotice(): String? = currentChain.fallbackNotice
    /**
     * The Boolean is true when an input device was lost and false for an output device, matching
     * every call below.
     */
    override var onDeviceLost: ((Boolean) -> Unit)? = null
    override var onMediaLost: (() -> Unit)? = null

    /**
     * Opens nothing when any listed input has a non-empty id. Otherwise it probes the default
     * capture with a 960-sample buffer and closes the probe at once; a null result or an exception
     * yields NONE.
     */
    override suspend fun detectCapture(): VoiceCaptureKind {
        val inputs = JvmVoiceDevices.listInputs()
        if (inputs.none { it.id.isNotEmpty() }) {
            val ok = runCatching {
                val probe = JvmVoiceDevices.openCapture(null, 960)
                probe?.close()
                probe != null
            }.getOrDefault(false)
            if (!ok) return VoiceCaptureKind.NONE
        }
        return VoiceCaptureKind.OPEN
    }

    /**
     * Disconnects first so the threads of any previous session end. The Discord connection must
     * succeed before the media session is tried, and if the media session then fails, Discord is
     * torn down so activeDiscord is never left true without a session.
     */
    override suspend fun connect(params: VoiceMediaParams): Boolean {
        disconnect()
        if (params.isDiscordLobby) {
            if (!discordEngine.connect(params)) return false
            activeDiscord = true
        } else {
            activeDiscord = false
        }
        val media = VoiceMediaSession(scope)
        media.onTransportLost = { onMediaLost?.invoke() }
        if (!media.connect(params)) {
            if (activeDiscord) {
                discordEngine.disconnect()
                activeDiscord = false
            }
            return false
        }
        session.set(media)
        // Before openPlayback
        frameSamples = media.frameSamples
        // Runs after session.set so the chain sees an active session and can load APM and
        // DeepFilterNet for the lobby.
        val chain = rebuildProcessingChain(logChain = true)
        media.setNoiseSuppression(chain.spectralNsEnabled)
        media.setAgcStageActive(chain.webrtcAgcEnabled)
        media.setPreferredBitrate(preferredBitrateBps)
        media.setPreferredStereo(preferredStereoMode)
        if (activeDiscord) {
            discordEngine.setPreferredBitrate(preferredBitrateBps)
            discordEngine.setPreferredStereo(preferredStereoMode)
        }
        // In Discord mode the session gets the input gain clamped to 0..2 and the Discord engine's
        // output amplitude instead of the raw outputGain.
        media.setInputGain(if (activeDiscord) inputGain.coerceIn(0f, 2f) else inputGain)
        media.setOutputGain(if (activeDiscord) discordEngine.outputAmplitude() else outputGain)
        // Self-deafen is copied from the Discord config only when it is set.
        if (activeDiscord && discordEngine.audioConfig().selfDeaf) {
            media.setSelfDeaf(true)
        }
        // Playback opens before the pump starts so the loop finds either a line or the WASAPI
        // preference. Capture is not started here; syncCapture starts it once the session asks for
        // audio.
        openPlayback()
        startMixPump(media)
        startDeviceWatch()
        return true
    }

    /**
     * Cancels the watch first so it cannot reopen devices during teardown. Each later step
     * tolerates state that is already cleared, which lets connect call this unconditionally.
     */
    override fun disconnect() {
        if (activeDiscord) {
            discordEngine.disconnect()
            activeDiscord = false
        }
        watchJob?.cancel()
        watchJob = null
        stopMixPump()
        session.getAndSet(null)?.disconnect()
        stopCapture()
        closePlaybackLine()
        closeProcessors()
        runCatching { clip?.close() }
        clip = null
    }

    /**
     * syncCapture then starts or stops the capture thread according to the session's
     * shouldCaptureAudio.
     */
    override fun setTransmitting(on: Boolean) {
        if (activeDiscord) discordEngine.setTransmitting(on)
        val media = session.get()
        media?.setTransmitting(on)
        syncCapture(media)
    }

    /**
     * Only muting re-syncs capture; after unmuting, capture waits for the next setTransmitting or
     * other syncCapture call.
     */
    override fun setSelfMuted(muted: Boolean) {
        if (activeDiscord) discordEngine.setSelfMuted(muted)
        val media = session.get()
        media?.setSelfMuted(muted)
        if (muted) syncCapture(media)
    }

    /**
     * Does nothing outside Discord mode, so deafening never reaches a plain media session.
     */
    override fun setSelfDeaf(deaf: Boolean) {
        if (!activeDiscord) return
        discordEngine.setSelfDeaf(deaf)
        val media = session.get() ?: return
        media.setSelfDeaf(deaf)
        syncCapture(media)
    }

    override fun setVoiceActivityMode(activity: Boolean) {
        if (activeDiscord) discordEngine.setVoiceActivityMode(activity)
    }

    internal fun discordAudioConfig(): DiscordAudioConfig = discordEngine.audioConfig()

    /**
     * Uses the session's level when it is above zero, otherwise the Discord engine's level in
     * Discord mode, otherwise 0.
     */
    override fun captureLevel(): Float =
        session.get()?.captureLevel?.takeIf { it > 0f } ?: if (activeDiscord) discordEngine.captureLevel() else 0f

    /**
     * Session sender ids are mapped to participant ids and merged with the Discord set, so a
     * participant heard on both paths appears once.
     */
    override fun audibleParticipantIds(): Set<String> {
        val mediaSet = session.get()?.audibleSenderIds()?.map { senderParticipantId(it) }?.toSet().orEmpty()
        val discord = if (activeDiscord) discordEngine.audibleParticipantIds() else emptySet()
        return mediaSet + discord
    }

    override fun capturingSpeech(): Boolean =
        session.get()?.capturingSpeech() == true || (activeDiscord && discordEngine.capturingSpeech())

    /**
     * Has three paths: with a session it only flips the mic-test flag; without one it installs a
     * standalone loopback session; when turned off it disconnects a standalone session entirely
     * and only clears the flag on a real one. The chain is rebuilt each time because mic-test
     * state changes lobby chain selection and echo cancellation.
     */
    override fun setMicTest(active: Boolean) {
        if (activeDiscord) discordEngine.setMicTest(active)
        if (active) {
            val media = session.get()
            if (media != null) {
                media.setMicTest(true)
                val chain = rebuildProcessingChain(logChain = false)
                media.setAgcStageActive(chain.webrtcAgcEnabled)
                syncCapture(media)
                return
            }
            // Standalone open-mic loopback
            val standalone = VoiceMediaSession(scope)
            // Follows the same order as connect: session stored, frameSamples copied, chain
            // rebuilt, then playback, pump and device watch, and finally capture.
            standalone.startStandaloneMicTest()
            standalone.setInputGain(inputGain)
            standalone.setOutputGain(outputGain)
            session.set(standalone)
            frameSamples = standalone.frameSamples
            val chain = rebuildProcessingChain(logChain = false)
            standalone.setAgcStageActive(chain.webrtcAgcEnabled)
            openPlayback()
            startMixPump(standalone)
            startDeviceWatch()
            syncCapture(standalone)
            return
        }
        val media = session.get() ?: return
        if (media.isStandaloneLoopback()) {
            disconnect()
        } else {
            media.setMicTest(false)
            val chain = rebuildProcessingChain(logChain = false)
            media.setAgcStageActive(chain.webrtcAgcEnabled)
            syncCapture(media)
        }
    }

    override fun isMicTestActive(): Boolean =
        session.get()?.isMicTestActive() == true || (activeDiscord && discordEngine.isMicTestActive())

    override fun micTestLevel(): Float {
        val media = session.get()
        if (media?.isMicTestActive() == true) return media.micTestLevel
        return if (activeDiscord) discordEngine.micTestLevel() else 0f
    }

    /**
     * A session that is no longer current always stops capture. A new thread is started only when
     * none is alive, so repeated calls do not stack threads.
     */
    private fun syncCapture(media: VoiceMediaSession?) {
        if (media == null || session.get() !== media) {
            stopCapture()
            return
        }
        if (media.shouldCaptureAudio()) {
            if (captureThread?.isAlive != true) startCapture(media)
        } else {
            stopCapture()
        }
    }

    /**
     * The field is cleared before interrupting so later syncCapture calls start fresh. Closing the
     * line ends a read blocked on it, and the join waits at most 750 ms.
     */
    private fun stopCapture() {
        val t = captureThread
        captureThread = null
        t?.interrupt()
        closeCaptureLine()
        if (t != null && t.isAlive) {
            runCatching { t.join(750L) }
        }
    }

    /**
     * The Discord engine receives the raw gain; the session copy is clamped to 0..2 only in
     * Discord mode.
     */
    override fun setInputGain(gain: Float) {
        inputGain = gain
        if (activeDiscord) {
            discordEngine.setInputGain(gain)
            session.get()?.setInputGain(gain.coerceIn(0f, 2f))
        } else {
            session.get()?.setInputGain(gain)
        }
    }

    /**
     * In Discord mode the session receives the Discord engine's computed amplitude rather than the
     * raw gain.
     */
    override fun setOutputGain(gain: Float) {
        outputGain = gain
        if (activeDiscord) {
            discordEngine.setOutputGain(gain)
            session.get()?.setOutputGain(discordEngine.outputAmplitude())
        } else {
            session.get()?.setOutputGain(gain)
        }
    }

    /**
     * Each toggle rebuilds the chain, which reconfigures the APM stages and spectral suppression,
     * then pushes the AGC stage flag to the session.
     */
    override fun setNoiseSuppression(on: Boolean) {
        noiseSuppressionPref = on
        discordEngine.setNoiseSuppression(on)
        val chain = rebuildProcessingChain(logChain = false)
        session.get()?.setAgcStageActive(chain.webrtcAgcEnabled)
    }
    override fun setEchoCancellation(on: Boolean) {
        echoCancellationPref = on
        discordEngine.setEchoCancellation(on)
        val chain = rebuildProcessingChain(logChain = false)
        session.get()?.setAgcStageActive(chain.webrtcAgcEnabled)
    }
    override fun setAutoGainControl(on: Boolean) {
        autoGainControlPref = on
        discordEngine.setAutoGainControl(on)
        val chain = rebuildProcessingChain(logChain = false)
        session.get()?.setAgcStageActive(chain.webrtcAgcEnabled)
    }

    /**
     * Turning AI suppression on in Discord mode clears an old failure reason when no processor is
     * held, so one more load is tried while a session is open.
     */
    override fun setAiNoiseSuppression(on: Boolean) {
        aiNoiseSuppressionPref = on
        discordEngine.setAiNoiseSuppression(on)
        if (on && activeDiscord) {
            synchronized(chainLock) {
                if (deepFilterNet == null) dfnLoadFailedReason = null
                if (session.get() != null) ensureDeepFilterNetLocked()
            }
        }
        val chain = rebuildProcessingChain(logChain = false)
        session.get()?.setAgcStageActive(chain.webrtcAgcEnabled)
    }

    override fun setPreferredBitrate(bitrateBps: Int) {
        // For example, 256 000 becomes 128 000 and 16 000 becomes 24 000.
        val clamped = bitrateBps.coerceIn(24_000, 128_000)
        preferredBitrateBps = clamped
        discordEngine.setPreferredBitrate(clamped)
        session.get()?.setPreferredBitrate(clamped)
    }

    /**
     * When the session's active channel count changes, playback reopens so the JavaSound line
     * matches it, since openJavaSoundPlayback reads activeChannels.
     */
    override fun setPreferredStereo(stereo: Boolean) {
        preferredStereoMode = stereo
        discordEngine.setPreferredStereo(stereo)
        val media = session.get() ?: return
        val prev = media.activeChannels
        media.setPreferredStereo(stereo)
        if (media.activeChannels != prev) {
            openPlayback()
        }
    }

    /**
     * Callers must hold chainLock. It reuses an available processor, and a recorded failure
     * returns null at once. The availability callback records the new reason and rebuilds the
     * chain. An unavailable new processor is closed and its reason is stored, with a fixed message
     * when it gives none.
     */
    private fun ensureDeepFilterNetLocked(): DeepFilterNetProcessor? {
        deepFilterNet?.let { if (it.isAvailable) return it }
        if (dfnLoadFailedReason != null) return null
        val processor = DeepFilterNetProcessor(onAvailabilityChanged = { reason ->
            dfnLoadFailedReason = reason
            rebuildProcessingChain(logChain = true)
        })
        if (!processor.isAvailable) {
            dfnLoadFailedReason = processor.failureReason ?: "DeepFilterNet3 model or runtime unavailable"
            processor.close()
            return null
        }
        deepFilterNet = processor
        return processor
    }

    /**
     * APM noise suppression is requested only while AI suppression is off. An existing available
     * APM is reused with its construction settings, and rebuildProcessingChain later calls
     * configure on it.
     */
    private fun ensureWebRtcApm(): DesktopWebRtcApm? {
        webRtcApm?.let { if (it.isAvailable) return it }
        val apm = DesktopWebRtcApm(
            echoCancellationPref = echoCancellationPref,
            autoGainControlPref = autoGainControlPref,
            noiseSuppressionPref = noiseSuppressionPref && !aiNoiseSuppressionPref,
        )
        if (!apm.isAvailable) {
            apm.close()
            webRtcApm = null
            return null
        }
        webRtcApm = apm
        return apm
    }

    private fun rebuildProcessingChain(logChain: Boolean): VoiceProcessingChain =
        synchronized(chainLock) {
            val media = session.get()
            val inMediaSession = media != null
            val micTestActive = media?.isMicTestActive() == true
            // Whether the lobby capture chain applies depends on session presence, Discord mode
            // and mic-test state; APM is created only in that case.
            val lobbyConnected = VoiceProcessingChain.useLobbyCaptureChain(
                inMediaSession = inMediaSession,
                activeDiscord = activeDiscord,
                micTestActive = micTestActive,
            )
            if (lobbyConnected) ensureWebRtcApm()
            // DeepFilterNet is loaded lazily, at most once until a failure reason is recorded or
            // the processors are closed.
            if (aiNoiseSuppressionPref && lobbyConnected && session.get() != null && deepFilterNet == null &&
                dfnLoadFailedReason == null
            ) {
                ensureDeepFilterNetLocked()
            }
            val dfn = deepFilterNet
            // With a session, the AI button needs a loaded, available processor and no recorded
            // failure; without one, only the absence of a failure. With the preference off the
            // button stays enabled.
            val aiButtonEnabled = if (aiNoiseSuppressionPref) {
                if (session.get() != null) {
                    dfn != null && dfn.isAvailable && dfnLoadFailedReason == null
                } else {
                    dfnLoadFailedReason == null
                }
            } else {
                true
            }
            // Echo cancellation is left out of the chain while the mic test runs, and feedReverse
            // also stops feeding playout audio then.
            val echoPrefForChain = echoCancellationPref && !micTestActive
            val apm = webRtcApm
            val chain = VoiceProcessingChain.build(
                platform = VoiceChainPlatform.DESKTOP,
                lobbyConnected = lobbyConnected,
                echoCancellationPref = echoPrefForChain,
                autoGainControlPref = autoGainControlPref,
                noiseSuppressionPref = noiseSuppressionPref,
                aiNoiseSuppressionPref = aiNoiseSuppressionPref,
                webrtcApmAvailable = apm?.isAvailable ?: !lobbyConnected,
                deepFilterNetFallbackReason = dfnLoadFailedReason ?: dfn?.failureReason,
                aiButtonEnabled = aiButtonEnabled,
            )
            currentChain = chain
            // Applies the chain's stage choices to the existing APM, so toggles take effect
            // without recreating it.
            webRtcApm?.configure(
                echo = chain.webrtcAecEnabled,
                agc = chain.webrtcAgcEnabled,
                ns = chain.webrtcNsEnabled,
            )
            session.get()?.setNoiseSuppression(chain.spectralNsEnabled)
            if (logChain) println(chain.logLine())
            chain
        }

    /**
     * Clears the failure reason as well, so the next session tries DeepFilterNet again.
     */
    private fun closeProcessors() {
        synchronized(chainLock) {
            runCatching { webRtcApm?.close() }
            webRtcApm = null
            runCatching { deepFilterNet?.close() }
            deepFilterNet = null
            dfnLoadFailedReason = null
        }
    }

    /**
     * Runs on the capture thread without chainLock, using one snapshot of currentChain per frame.
     * APM runs first, then DeepFilterNet, each on a 20 ms mono frame, and an unavailable stage is
     * skipped and its input passed through.
     */
    private fun processCapture(frame: ShortArray): ShortArray {
        val chain = currentChain
        var out = frame
        webRtcApm?.takeIf { it.isAvailable && (chain.webrtcAecEnabled || chain.webrtcAgcEnabled || chain.webrtcNsEnabled) }
            ?.let { out = it.processCaptureFrame20ms(out, 1) }
        if (chain.deepFilterNetEnabled) {
            deepFilterNet?.takeIf { it.isAvailable }?.let { out = it.processFrame20ms(out, 1) }
        }
        return out
    }

    /**
     * Feeds the rendered playout frame to APM as the far-end reference for echo cancellation, only
     * while AEC is enabled and no mic test runs.
     */
    private fun feedReverse(pcm: ShortArray, channels: Int) {
        if (session.get()?.isMicTestActive() == true) return
        val apm = webRtcApm ?: return
        if (currentChain.webrtcAecEnabled && apm.isAvailable && pcm.isNotEmpty()) {
            apm.processReverseFrame20ms(pcm, channels)
        }
    }

    /**
     * Participants that have no sender id reach only the Discord engine.
     */
    override fun setPeerMuted(participantId: String, muted: Boolean) {
        if (activeDiscord) discordEngine.setPeerMuted(participantId, muted)
        val senderId = participantSenderId(participantId) ?: return
        session.get()?.setPeerMuted(senderId, muted)
    }

    override fun setPeerVolume(participantId: String, volume: Float) {
        if (activeDiscord) discordEngine.setPeerVolume(participantId, volume)
        val senderId = participantSenderId(participantId) ?: return
        // In Discord mode the session gets the Discord engine's per-peer amplitude rather than the
        // raw volume.
        val applied = if (activeDiscord) discordEngine.peerAmplitude(participantId) else volume
        session.get()?.setPeerVolume(senderId, applied)
    }

    /**
     * An entry with an empty id is marked as the system default.
     */
    override fun listInputDevices(): List<VoiceAudioDevice> =
        JvmVoiceDevices.listInputs().map { VoiceAudioDevice(it.id, it.label, it.id.isEmpty()) }

    override fun listOutputDevices(): List<VoiceAudioDevice> =
        JvmVoiceDevices.listOutputs().map { VoiceAudioDevice(it.id, it.label, it.id.isEmpty()) }

    /**
     * The Discord engine hears every change, even an unchanged one. Capture restarts only when the
     * id differs and a session exists, and stopCapture comes first because syncCapture will not
     * replace a live thread.
     */
    override fun setInputDeviceId(id: String?) {
        val next = id?.takeIf { it.isNotEmpty() }
        if (activeDiscord) discordEngine.setInputDeviceId(next)
        if (inputDeviceId == next) return
        inputDeviceId = next
        val media = session.get() ?: return
        stopCapture()
        syncCapture(media)
    }

    override fun setOutputDeviceId(id: String?) {
        val next = id?.takeIf { it.isNotEmpty() }
        if (activeDiscord) discordEngine.setOutputDeviceId(next)
        if (outputDeviceId == next) return
        outputDeviceId = next
        // Without a session the new id is only stored and takes effect at the next openPlayback.
        if (session.get() != null) openPlayback()
    }

    override fun playSound(kind: VoiceSound, volume: Float) {
        val name = when (kind) {
            VoiceSound.JOIN -> "voice_join.wav"
            VoiceSound.LEAVE -> "voice_leave.wav"
            VoiceSound.MIC_ON -> "voice_mic_on.wav"
            VoiceSound.MIC_OFF -> "voice_mic_off.wav"
        }
        // The sound is looked up on the classpath at three paths in order, and the first stream
        // found is used.
        val stream = listOf(
            "/$name",
            "/composeResources/com.melderia.shared.generated.resources/files/$name",
            "/files/$name",
        ).firstNotNullOfOrNull { javaClass.getResourceAsStream(it) }
        if (stream == null) {
            println("DesktopVoice missing sound resource: $name")
            return
        }
        runCatching {
            clip?.close()
            val audio = AudioSystem.getAudioInputStream(BufferedInputStream(stream))
            val c = AudioSystem.getClip()
            c.open(audio)
            runCatching {
                val ctrl = c.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
                // Volume is clamped to 0.05..1 and turned into decibels: 0.5 gives about -6.02 dB,
                // 0.05 gives about -26 dB, 1 gives 0 dB. This inner runCatching lets a clip
                // without MASTER_GAIN still play at its own level.
                val g = volume.coerceIn(0.05f, 1f)
                val dB = (20.0 * log10(g.toDouble())).toFloat()
                ctrl.value = dB.coerceIn(ctrl.minimum, ctrl.maximum)
            }
            c.start()
            // Stored only after start succeeds, so the next call closes this clip.
            clip = c
        }.onFailure { println("DesktopVoice playSound $name failed: ${it.message}") }
        // The clip holds its own copy of the sound, so the resource stream is closed either way.
        runCatching { stream.close() }
    }

    /**
     * Resets the failure flag so every reopen tries WASAPI again.
     */
    private fun openPlayback() {
        closePlaybackLine()
        wasapiPlaybackFailed = false
        // WASAPI is used only for the default output when isWindows holds.
        preferWasapiPlayback = outputDeviceId.isNullOrEmpty() && isWindows
        if (preferWasapiPlayback) {
            // The WASAPI render stream is opened by the playout loop.
            return
        }
        openJavaSoundPlayback()
    }

    private fun openJavaSoundPlayback() {
        var id = outputDeviceId
        // The channel count comes from the session and is clamped to 1..2, with 1 when no session
        // exists.
        val channels = (session.get()?.activeChannels ?: 1).coerceIn(1, 2)
        var line = JvmVoiceDevices.openPlayback(id, frameSamples, channels)
        // A chosen device that fails to open is dropped in favour of the system default, and
        // listeners are told through onDeviceLost(false). A null line is kept, and the playout
        // loop then waits in 20 ms steps.
        if (line == null && !id.isNullOrEmpty()) {
            outputDeviceId = null
            if (activeDiscord) discordEngine.setOutputDeviceId(null)
            onDeviceLost?.invoke(false)
            id = null
            line = JvmVoiceDevices.openPlayback(null, frameSamples, channels)
        }
        if (line == null) {
            println("DesktopVoice playback open failed device=${id ?: "system default"} backend=${javaSoundBackend()}")
        } else {
            println("DesktopVoice playback backend=${javaSoundBackend()} rate=${line.format.sampleRate}")
        }
        playbackLine = line
    }

    /**
     * Used only for log text, chosen from the os.name prefix.
     */
    private fun javaSoundBackend(): String {
        val os = System.getProperty("os.name") ?: ""
        return when {
            os.startsWith("Mac") -> "CoreAudio"
            os.startsWith("Windows") -> "DirectSound"
            else -> "PipeWire/PulseAudio/ALSA"
        }
    }

    private fun startMixPump(media: VoiceMediaSession) {
        stopMixPump()
        val thread = Thread(
            { playoutLoop(media) },
            "voice-playout",
        )
        // A daemon thread does not keep the JVM alive, and maximum priority favours steady
        // playout.
        thread.isDaemon = true
        thread.priority = Thread.MAX_PRIORITY
        playoutThread = thread
        thread.start()
    }

    /**
     * The join is skipped when called on the playout thread itself, since joining itself would
     * only wait out the timeout.
     */
    private fun stopMixPump() {
        val t = playoutThread ?: return
        playoutThread = null
        t.interrupt()
        if (t !== Thread.currentThread()) {
            runCatching { t.join(500L) }
        }
    }

    /**
     * The loop stops once it is interrupted, replaced as playoutThread, or its session is no
     * longer current. Each pass renders one mono 48 kHz frame of frameSamples samples.
     */
    private fun playoutLoop(media: VoiceMediaSession) {
        val self = Thread.currentThread()
        val mono = ShortArray(media.frameSamples)
        var bytes = ByteArray(0)
        var resampler: StreamingResampler? = null
        var resamplerRate = 48000
        var loggedLine: SourceDataLine? = null
        try {
        while (!self.isInterrupted && playoutThread === self && session.get() === media) {
            // The WASAPI render stream is opened here on first use; if it fails, the loop switches
            // to JavaSound for the rest of this playback.
            if (preferWasapiPlayback && wasapiRender == null && !wasapiPlaybackFailed) {
                wasapiRender = WasapiAudio.openRender()
                if (wasapiRender == null) {
                    wasapiPlaybackFailed = true
                    preferWasapiPlayback = false
                    println("DesktopVoice playback backend=JavaSound (WASAPI unavailable)")
                    openJavaSoundPlayback()
                } else {
                    println("DesktopVoice playback backend=WASAPI shared rate=${wasapiRender?.sampleRate}")
                }
            }
            // The same rendered frame goes to APM as the echo reference before it is written out.
            media.renderPlayback(mono)
            feedReverse(mono, 1)
            val wasapi = wasapiRender
            if (wasapi != null) {
                // After an invalidated stream is dropped and the loop waits 150 ms, the next pass
                // reopens WASAPI, because the preference stays set and the failure flag stays
                // clear. Other write failures back off 5 ms.
                if (!wasapi.writeMono48kBlocking(mono)) {
                    if (wasapi.invalidated) {
                        println("DesktopVoice WASAPI playback invalidated; reopening default device")
                        wasapi.close()
                        if (wasapiRender === wasapi) wasapiRender = null
                        Thread.sleep(150L)
                        continue
                    }
                    Thread.sleep(5L)
                }
                continue
            }
            val line = playbackLine
            if (line == null) {
                Thread.sleep(20L)
                continue
            }
            val lineRate = line.format.sampleRate.roundToInt().takeIf { it > 0 } ?: 48000
            val lineChannels = line.format.channels.coerceIn(1, 2)
            // The resampler is rebuilt only when the line rate changes, and 48 kHz needs none. For
            // a 44 100 Hz line, 960 input samples yield about 960 × 44100 / 48000 = 882 samples.
            // An empty push result is skipped.
            if (lineRate != resamplerRate) {
                resamplerRate = lineRate
                resampler = if (lineRate == 48000) null else StreamingResampler(48000, lineRate)
            }
            val atRate = resampler?.push(mono) ?: mono
            if (atRate.isEmpty()) continue
            if (loggedLine !== line) {
                loggedLine = line
                println(
                    "DesktopVoice playback format=PCM16LE rate=$lineRate ch=$lineChannels " +
                        "bufferBytes=${line.bufferSize} frameSamples=${atRate.size}",
                )
            }
            // Bytes needed are samples × channels × 2; for example 960 stereo samples need 3840
            // bytes. The buffer only ever grows.
            val need = atRate.size * lineChannels * 2
            if (bytes.size < need) bytes = ByteArray(need)
            var o = 0
            // Each mono sample is repeated into every channel as little-endian PCM16: -2 (0xFFFE)
            // is written as 0xFE then 0xFF.
            for (s in atRate) {
                val v = s.toInt()
                repeat(lineChannels) {
                    bytes[o] = (v and 0xFF).toByte()
                    o += 1
                    bytes[o] = (v shr 8).toByte()
                    o += 1
                }
            }
            // An exception from write counts as -1, and a non-positive result backs off 5 ms
            // before the next frame.
            val wrote = runCatching { line.write(bytes, 0, need) }.getOrDefault(-1)
            if (wrote <= 0) {
                Thread.sleep(5L)
            }
        }
        } catch (_: InterruptedException) {
            // stopMixPump / disconnect
        }
    }

    /**
     * The device id is read once at start; later changes take effect only through a restart.
     */
    private fun startCapture(media: VoiceMediaSession) {
        stopCapture()
        val preferredId = inputDeviceId
        captureThread = thread(isDaemon = true, name = "voice-capture") {
            runCatching { Thread.currentThread().priority = Thread.NORM_PRIORITY + 1 }
            var id = preferredId
            // WASAPI capture is tried only for the default input when isWindows holds.
            if (id.isNullOrEmpty() && isWindows) {
                // WASAPI gives 48 kHz mono blocks that the accumulator regroups into frameSamples
                // frames. On invalidation the stream is closed and reopened after 150 ms with the
                // partial frame discarded; if the reopen fails the thread falls back to JavaSound,
                // and any other exit ends the thread.
                var wasapi: WasapiCapture? = WasapiAudio.openCapture()
                if (wasapi != null) {
                    wasapiCapture = wasapi
                    println("DesktopVoice capture backend=WASAPI shared")
                    val accumulator = VoicePcm.FrameAccumulator(media.frameSamples)
                    var fallBackToJavaSound = false
                    try {
                        while (!Thread.currentThread().isInterrupted && session.get() === media) {
                            val active = wasapi ?: break
                            val pcm48 = active.readMono48k()
                            if (active.invalidated) {
                                println("DesktopVoice WASAPI capture invalidated; reopening default device")
                                active.close()
                                if (wasapiCapture === active) wasapiCapture = null
                                wasapi = null
                                Thread.sleep(150L)
                                val reopened = WasapiAudio.openCapture()
                                if (reopened != null) {
                                    wasapi = reopened
                                    wasapiCapture = reopened
                                    accumulator.clear()
                                    continue
                                }
                                fallBackToJavaSound = true
                                break
                            }
                            if (pcm48.isEmpty()) {
                                Thread.sleep(4L)
                                continue
                            }
                            accumulator.push(pcm48).forEach { frame ->
                                runBlocking { media.offerCapturePcm(processCapture(frame)) }
                            }
                        }
                    } catch (_: Exception) {
                    } finally {
                        wasapi?.close()
                        if (wasapiCapture === wasapi) wasapiCapture = null
                    }
                    if (!fallBackToJavaSound) return@thread
                }
                println("DesktopVoice capture backend=${javaSoundBackend()} (WASAPI unavailable)")
            }
            // As with playback, a failed chosen device is replaced by the default and reported
            // through onDeviceLost(true).
            var line = JvmVoiceDevices.openCapture(id, media.frameSamples)
            if (line == null && !id.isNullOrEmpty()) {
                inputDeviceId = null
                if (activeDiscord) discordEngine.setInputDeviceId(null)
                onDeviceLost?.invoke(true)
                id = null
                line = JvmVoiceDevices.openCapture(null, media.frameSamples)
            }
            if (line == null) {
                println("DesktopVoice capture open failed device=${id ?: "system default"} (need mono PCM)")
                return@thread
            }
            // Opening a line can take time, so the session and interrupt are checked again, and a
            // stale line is closed without being published as captureLine.
            if (session.get() !== media || Thread.currentThread().isInterrupted) {
                runCatching {
                    line.stop()
                    line.close()
                }
                return@thread
            }
            captureLine = line
            val actualRate = line.format.sampleRate.roundToInt().takeIf { it > 0 } ?: 48000
            // At 48 kHz one read is one frame. Otherwise it reads 20 ms at the device rate with at
            // least 160 samples: 44 100 Hz gives 882 samples (1764 bytes) and 8000 Hz gives 160.
            val readSamples = if (actualRate == 48000) media.frameSamples else max(actualRate / 50, 160)
            val frameBytes = readSamples * 2
            val buf = ByteArray(frameBytes)
            val pcm = ShortArray(readSamples)
            val resampler = if (actualRate == 48000) null else StreamingResampler(actualRate, 48000)
            // The accumulator exists only when resampling, which is why the later non-null
            // assertion holds.
            val accumulator = resampler?.let { VoicePcm.FrameAccumulator(media.frameSamples) }
            println(
                "DesktopVoice capture format=PCM16LE rate=$actualRate opusRate=48000 ch=1 " +
                    "readSamples=$readSamples bytesPerRead=$frameBytes device=${id ?: "system default"}",
            )
            try {
                while (!Thread.currentThread().isInterrupted && session.get() === media) {
                    var read = 0
                    // Fill the whole buffer before decoding. A negative count means end of stream,
                    // and a closed line or an interrupt means capture stopped: either ends the thread,
                    // with the line closed in finally.
                    while (read < frameBytes) {
                        val n = line.read(buf, read, frameBytes - read)
                        if (n < 0 || !line.isOpen || Thread.currentThread().isInterrupted) return@thread
                        read += n
                    }
                    // Little-endian decode with the high byte sign-extended: bytes 0x34, 0x12 give
                    // 0x1234 = 4660, and 0xFE, 0xFF give -2.
                    for (i in pcm.indices) {
                        val lo = buf[i * 2].toInt() and 0xFF
                        val hi = buf[i * 2 + 1].toInt()
                        pcm[i] = ((hi shl 8) or lo).toShort()
                    }
                    if (resampler == null) {
                        runBlocking { media.offerCapturePcm(processCapture(pcm)) }
                    } else {
                        // Resample to 48 kHz and regroup into encoder-sized frames.
                        val resampled = resampler.push(pcm)
                        for (frame in accumulator!!.push(resampled)) {
                            runBlocking { media.offerCapturePcm(processCapture(frame)) }
                        }
                    }
                }
            } catch (_: Exception) {
            } finally {
                runCatching {
                    line.stop()
                    line.close()
                }
                if (captureLine === line) captureLine = null
            }
        }
    }

    /**
     * Polls every 1.5 s on the IO dispatcher while a session exists. A missing input resets to the
     * default, notifies listeners and restarts capture, and a missing output resets to the default
     * and reopens playback.
     */
    private fun startDeviceWatch() {
        watchJob?.cancel()
        watchJob = scope.launch(Dispatchers.IO) {
            while (isActive && session.get() != null) {
                delay(1500)
                val media = session.get() ?: break
                if (!JvmVoiceDevices.isAvailable(inputDeviceId, isInput = true)) {
                    inputDeviceId = null
                    if (activeDiscord) discordEngine.setInputDeviceId(null)
                    onDeviceLost?.invoke(true)
                    stopCapture()
                    syncCapture(media)
                }
                if (!JvmVoiceDevices.isAvailable(outputDeviceId, isInput = false)) {
                    outputDeviceId = null
                    if (activeDiscord) discordEngine.setOutputDeviceId(null)
                    onDeviceLost?.invoke(false)
                    openPlayback()
                }
            }
        }
    }

    /**
     * The capture loops check isOpen and the interrupt flag after each read, so closing the line
     * here ends the JavaSound loop at its next read.
     */
    private fun closeCaptureLine() {
        wasapiCapture?.close()
        wasapiCapture = null
        runCatching {
            captureLine?.stop()
            captureLine?.close()
        }
        captureLine = null
    }

    /**
     * Also clears preferWasapiPlayback, so the playout loop opens no new WASAPI stream until
     * openPlayback sets it again.
     */
    private fun closePlaybackLine() {
        wasapiRender?.close()
        wasapiRender = null
        preferWasapiPlayback = false
        runCatching {
            playbackLine?.stop()
            playbackLine?.close()
        }
        playbackLine = null
    }
}
