/*
 * Carries one client's voice over UDP. Capture frames pass through gain, an optional noise gate
 * and AGC, then feed the mic-test loopback; while sending they are Opus-encoded and sent. A
 * receive thread decodes each sender's packets into that sender's jitter buffer, which
 * renderPlayback mixes. connect must succeed before anything is sent or received. disconnect
 * cancels the keep-alive and clears the socket, which ends the receive thread.
 */
package com.melderia.voice

import com.melderia.syncplay.VoiceMediaParams
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One client's voice media: 20 ms mono frames at 48 kHz, Opus over UDP to the voice relay.
 * Packets, big-endian: JOIN `[1][sender][room UTF-8]` (sent every second as the keep-alive and
 * answered by the relay with ACK `[2]`), VOICE `[3][sender][seq][Opus]`,
 * LEAVE `[4][sender]`. Without a socket it can run the mic test on its own (standalone loopback).
 */
class VoiceMediaSession(private val scope: CoroutineScope) {
    /**
     * Invoked once from the keep-alive coroutine when nothing has come from the relay for five
     * seconds; the keep-alive then stops.
     */
    var onTransportLost: (() -> Unit)? = null
    val frameSamples = FRAME
    /** Channels the encoder sends: two when stereo is preferred. */
    val activeChannels: Int get() = if (stereo) 2 else 1
    /** Level of the last processed capture frame, 0..1 over -60..0 dBFS. */
    @Volatile var captureLevel = 0f
        private set
    @Volatile var micTestLevel = 0f
        private set

    @Volatile private var socket: DatagramSocket? = null
    private var senderId = 0
    private var keepAlive: Job? = null
    @Volatile private var lastHeard = 0L
    private val peers = ConcurrentHashMap<Int, Peer>()
    /**
     * Mute and volume per sender id outlive disconnect, which clears only peers and mic-test
     * frames.
     */
    private val mutedPeers = ConcurrentHashMap.newKeySet<Int>()
    private val peerVolumes = ConcurrentHashMap<Int, Float>()
    /**
     * Hands processed capture frames to playback for the mic test; at most five (100 ms) are kept.
     */
    private val micTestFrames = ConcurrentLinkedQueue<ShortArray>()
    private val encoderLock = Any()
    private var encoder: OpusEncoder? = null
    private var bitrate = 64_000
    private var seq = 0
    @Volatile private var stereo = false
    @Volatile private var noiseSuppression = false
    @Volatile private var agc = false
    @Volatile private var inputGain = 1f
    @Volatile private var outputGain = 1f
    @Volatile private var selfDeaf = false
    @Volatile private var selfMuted = false
    @Volatile private var transmitting = false
    @Volatile private var micTest = false
    @Volatile private var standalone = false
    // Capture stage state (capture thread only).
    private var noiseFloor = 30.0
    private var gateGain = 1.0
    private var agcGain = 1.0
    /**
     * Frames left before speech counts as over; reset to 15 (300 ms) on each loud frame.
     */
    @Volatile private var speechHang = 0

    /** Joins [params]'s room; false when the relay does not answer within two seconds. */
    suspend fun connect(params: VoiceMediaParams): Boolean = withContext(Dispatchers.IO) {
        // A participant id that is not a positive decimal fails the join before any socket is
        // opened.
        senderId = participantSenderId(params.participantId) ?: return@withContext false
        // JOIN is the type byte, the sender int and the room in UTF-8, so the room "ab" gives 7
        // bytes.
        val join = ByteBuffer.allocate(5 + params.room.toByteArray().size).put(JOIN).putInt(senderId)
            .put(params.room.toByteArray()).array()
        // A connected socket exchanges packets only with the relay's address; the 250 ms timeout
        // bounds every receive.
        val s = runCatching { DatagramSocket().apply { connect(InetSocketAddress(params.host, params.port)); soTimeout = 250 } }
            .getOrElse { return@withContext false }
        val buf = ByteArray(1500)
        // Up to eight JOIN tries, each waiting 250 ms, make the two seconds. The first ACK stops
        // the tries. A timeout, an error or any other first byte counts as a miss.
        val answered = (1..8).any {
            runCatching {
                s.send(DatagramPacket(join, join.size))
                s.receive(DatagramPacket(buf, buf.size))
                buf[0] == ACK
            }.getOrDefault(false)
        }
        if (!answered) {
            s.close()
            return@withContext false
        }
        lastHeard = System.currentTimeMillis()
        socket = s
        thread(isDaemon = true, name = "voice-receive") { receiveLoop(s) }
        keepAlive = scope.launch(Dispatchers.IO) {
            while (isActive && socket === s) {
                delay(1000)
                runCatching { s.send(DatagramPacket(join, join.size)) }
                // Any packet heard refreshes lastHeard, so this fires 5000 ms after the relay goes
                // silent.
                if (System.currentTimeMillis() - lastHeard > TRANSPORT_TIMEOUT_MS) {
                    onTransportLost?.invoke()
                    break
                }
            }
        }
        true
    }

    fun disconnect() {
        keepAlive?.cancel()
        // socket is cleared before close so the receive loop sees the change. close ends a blocked
        // receive with an exception, and a failed LEAVE send is ignored.
        socket?.let { s ->
            socket = null
            val leave = ByteBuffer.allocate(5).put(LEAVE).putInt(senderId).array()
            runCatching { s.send(DatagramPacket(leave, leave.size)) }
            s.close()
        }
        peers.clear()
        micTestFrames.clear()
        micTest = false
        standalone = false
    }

    fun setNoiseSuppression(on: Boolean) { noiseSuppression = on }
    fun setAgcStageActive(on: Boolean) { agc = on }
    fun setInputGain(gain: Float) { inputGain = gain }
    fun setOutputGain(gain: Float) { outputGain = gain }
    fun setSelfDeaf(deaf: Boolean) { selfDeaf = deaf }
    fun setSelfMuted(muted: Boolean) { selfMuted = muted }
    fun setTransmitting(on: Boolean) { transmitting = on }
    fun setPeerMuted(senderId: Int, muted: Boolean) { if (muted) mutedPeers += senderId else mutedPeers -= senderId }
    fun setPeerVolume(senderId: Int, volume: Float) { peerVolumes[senderId] = volume }

    fun setPreferredBitrate(bps: Int) = synchronized(encoderLock) {
        bitrate = bps
        encoder?.bitrate = bps
    }

    fun setPreferredStereo(on: Boolean) = synchronized(encoderLock) {
        // A change of channel count drops the encoder. The next sent frame builds a new one with
        // the new count and the current bitrate.
        if (stereo != on) encoder = null
        stereo = on
    }

    fun setMicTest(on: Boolean) {
        micTest = on
        if (!on) {
            // Turning the test off also drops queued loopback frames and zeroes the level at once.
            micTestFrames.clear()
            micTestLevel = 0f
        }
    }

    fun startStandaloneMicTest() {
        standalone = true
        setMicTest(true)
    }

    fun isStandaloneLoopback(): Boolean = standalone
    fun isMicTestActive(): Boolean = micTest
    fun shouldCaptureAudio(): Boolean = micTest || sends()
    fun capturingSpeech(): Boolean = speechHang > 0 && sends() && socket != null

    /** Senders heard above a whisper in the last 300 ms, unless muted or deafened. */
    fun audibleSenderIds(): Set<Int> {
        val now = System.currentTimeMillis()
        // lastAudible is set only in renderPlayback, so a sender counts only while played above
        // AUDIBLE_RMS at a volume above zero.
        return peers.values.filter { now - it.lastAudible < 300 }.map { it.id }.toSet()
    }

    /** Processes one captured frame, then plays it back for the mic test and sends it. */
    suspend fun offerCapturePcm(frame: ShortArray) {
        // Input gain is applied in doubles, so clipping happens only once, when out is built.
        val x = DoubleArray(frame.size) { frame[it] * inputGain.toDouble() }
        if (noiseSuppression) {
            // Noise gate: follows the noise floor quickly down and slowly up, and draws frames near
            // it down to -16 dB with a ramped gain.
            val r = rms(x)
            // Take a floor of 30 and a frame at rms 10: the floor becomes 0.8 × 30 + 0.2 × 10 =
            // 26. Louder frames raise it 1 % per frame, and it never drops below 1.
            noiseFloor = (if (r < noiseFloor) noiseFloor * 0.8 + r * 0.2 else noiseFloor * 1.01).coerceAtLeast(1.0)
            // The gate opens above 2.5 times the floor; 0.16 is about -16 dB. The gain ramps from
            // the last frame's target across this frame, so level steps do not click.
            val target = if (r > noiseFloor * 2.5) 1.0 else 0.16
            val step = (target - gateGain) / x.size
            for (i in x.indices) x[i] *= (gateGain + step * i)
            gateGain = target
        }
        // Speech is judged after the gate and before AGC, so AGC gain does not affect this test.
        val speech = rms(x) > SPEECH_RMS
        if (agc) {
            // Levels speech toward about -21 dBFS; silence keeps the gain it had.
            if (speech) agcGain += ((AGC_TARGET_RMS / rms(x)).coerceIn(0.5, 8.0) - agcGain) * 0.1
            // Speech at rms 1000 wants 3000 / 1000 = 3, so a gain of 1 moves to 1 + (3 - 1) × 0.1
            // = 1.2. The wanted gain is clamped to 0.5..8.
            for (i in x.indices) x[i] *= agcGain
        }
        val out = ShortArray(x.size) { x[it].roundToInt().coerceIn(-32768, 32767).toShort() }
        val r = rms(out)
        // Maps rms to dBFS, then -60..0 dB to 0..1. rms 3277 is about -20 dBFS, which gives (-20 +
        // 60) / 60 ≈ 0.67. An rms below 1 counts as 1 and clamps to 0.
        val level = ((20 * log10(r.coerceAtLeast(1.0) / 32768) + 60) / 60).toFloat().coerceIn(0f, 1f)
        captureLevel = level
        speechHang = if (r > SPEECH_RMS) 15 else (speechHang - 1).coerceAtLeast(0)
        if (micTest) {
            micTestLevel = level
            micTestFrames += out
            while (micTestFrames.size > 5) micTestFrames.poll()
        }
        val s = socket ?: return
        if (!sends()) return
        val packet = synchronized(encoderLock) {
            val enc = encoder ?: OpusEncoder(48000, activeChannels, OpusApplication.OPUS_APPLICATION_VOIP)
                .also { it.bitrate = bitrate; encoder = it }
            // Stereo copies each mono sample into left and right; encode takes out.size samples
            // per channel either way.
            val pcm = if (stereo) ShortArray(out.size * 2) { out[it / 2] } else out
            // Nine header bytes come before up to 1275 bytes of Opus, the largest Opus packet.
            val buf = ByteArray(9 + 1275)
            val n = enc.encode(pcm, 0, out.size, buf, 9, 1275)
            // The header is written into the front of the same buffer after encoding: the type
            // byte, then sender and seq as big-endian ints.
            ByteBuffer.wrap(buf).put(VOICE).putInt(senderId).putInt(seq++)
            DatagramPacket(buf, 9 + n)
        }
        withContext(Dispatchers.IO) { runCatching { s.send(packet) } }
    }

    /** Mixes one frame of every peer's buffer, with peer mute and volume, the mic test and the output gain. */
    fun renderPlayback(out: ShortArray) {
        val mix = DoubleArray(out.size)
        val now = System.currentTimeMillis()
        for (peer in peers.values) {
            val frame = peer.next() ?: continue
            // Deafened or muted senders get volume 0 and are skipped, so they are neither mixed
            // nor counted audible. Their buffered frame is still consumed. Other senders default
            // to volume 1.
            val volume = if (selfDeaf || peer.id in mutedPeers) 0f else peerVolumes[peer.id] ?: 1f
            if (volume <= 0f) continue
            if (rms(frame) * volume > AUDIBLE_RMS) peer.lastAudible = now
            for (i in 0 until minOf(out.size, frame.size)) mix[i] += frame[i] * volume.toDouble()
        }
        micTestFrames.poll()?.let { f -> for (i in 0 until minOf(out.size, f.size)) mix[i] += f[i].toDouble() }
        // Output gain applies to the whole mix, including the mic-test frame, before each sample
        // is clipped to 16 bits.
        for (i in out.indices) out[i] = (mix[i] * outputGain).roundToInt().coerceIn(-32768, 32767).toShort()
    }

    private fun sends() = transmitting && !selfMuted && !selfDeaf

    private fun receiveLoop(s: DatagramSocket) {
        val buf = ByteArray(1500)
        val p = DatagramPacket(buf, buf.size)
        while (socket === s) {
            // receive shortens the packet length to what arrived, so the length is reset before
            // each call.
            p.length = buf.size
            // Timeouts let the loop recheck socket, and a port-unreachable error is retried. Any
            // other I/O error, such as from a closed socket, ends the thread.
            try {
                s.receive(p)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (_: PortUnreachableException) {
                continue
            } catch (_: IOException) {
                break
            }
            lastHeard = System.currentTimeMillis()
            // Packets shorter than the 9-byte VOICE header, or of another type, are ignored once
            // lastHeard is refreshed.
            if (p.length < 9 || buf[0] != VOICE) continue
            val bb = ByteBuffer.wrap(buf, 1, 8)
            val sender = bb.int
            peers.getOrPut(sender) { Peer(sender) }.receive(bb.int, buf, 9, p.length - 9)
        }
    }

    /** A sender's decoder and jitter buffer: starts after two frames, holds at most eight. */
    private class Peer(val id: Int) {
        private val decoder = OpusDecoder(48000, 1)
        private val frames = ArrayDeque<ShortArray>()
        private var nextSeq = -1
        private var playing = false
        @Volatile var lastAudible = 0L

        @Synchronized fun receive(seq: Int, data: ByteArray, offset: Int, length: Int) {
            // With nextSeq 100, seq 98 is dropped, while seq 10 is 90 behind, so the buffer starts
            // over.
            if (nextSeq >= 0 && seq < nextSeq) {
                // Late or repeated; a big jump back is the sender starting over.
                if (nextSeq - seq < 50) return
                nextSeq = -1
                frames.clear()
            }
            // Up to three lost frames are concealed by the decoder.
            if (nextSeq >= 0) repeat(minOf(seq - nextSeq, 3)) { frames.addLast(decode(null, 0, 0)) }
            frames.addLast(decode(data, offset, length))
            nextSeq = seq + 1
            // More than eight frames (160 ms) drops the oldest, which bounds the delay.
            while (frames.size > 8) frames.removeFirst()
        }

        @Synchronized fun next(): ShortArray? {
            // Playback waits for two frames (40 ms). Once the buffer runs dry it pauses until two
            // are queued again.
            if (!playing && frames.size >= 2) playing = true
            if (!playing) return null
            return frames.removeFirstOrNull() ?: null.also { playing = false }
        }

        private fun decode(data: ByteArray?, offset: Int, length: Int): ShortArray {
            val pcm = ShortArray(FRAME)
            // A failed decode leaves the frame silent, as a new array starts zeroed.
            runCatching { decoder.decode(data, offset, length, pcm, 0, FRAME, false) }
            return pcm
        }
    }

    private companion object {
        const val FRAME = 960
        const val JOIN: Byte = 1
        const val ACK: Byte = 2
        const val VOICE: Byte = 3
        const val LEAVE: Byte = 4
        const val TRANSPORT_TIMEOUT_MS = 5000L
        const val SPEECH_RMS = 500.0
        const val AUDIBLE_RMS = 300.0
        const val AGC_TARGET_RMS = 3000.0

        fun rms(x: DoubleArray) = sqrt(x.sumOf { it * it } / x.size.coerceAtLeast(1))
        fun rms(x: ShortArray) = sqrt(x.sumOf { it.toDouble() * it } / x.size.coerceAtLeast(1))
    }
}
