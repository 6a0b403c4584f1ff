package com.melderia.desktop

import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.melderia.voice.StreamingResampler
import com.melderia.voice.VoicePcm
import java.util.concurrent.atomic.AtomicBoolean

/**
 * WASAPI endpoint writer: принимает 48 kHz mono PCM, ресэмплирует его в частоту endpoint
 * и конвертирует в mix format устройства.
 */
class WasapiRender(
    private val client: Pointer,
    private val render: Pointer,
    private val bufferFrames: Int,
    private val format: WasapiMixFormat,
) {
    private val released = AtomicBoolean(false)
    private val deviceInvalidated = AtomicBoolean(false)
    /**
     * Null when the endpoint already runs at 48 kHz; input then passes through unchanged.
     */
    private val resampler: StreamingResampler? =
        if (format.sampleRate == 48_000) {
            null
        } else {
            StreamingResampler(48_000, format.sampleRate)
        }
    /**
     * Device-rate frames that did not fit on an earlier non-blocking write; prepended to the next
     * chunk.
     */
    private var pending = ShortArray(0)

    val sampleRate: Int get() = format.sampleRate
    /** True после сбоя COM-вызова в [writeMono48kBlocking]. */
    val invalidated: Boolean get() = deviceInvalidated.get()

    @Synchronized fun writeMono48k(pcm: ShortArray) {
        if (released.get() || pcm.isEmpty()) return
        val atDevice = resampler?.push(pcm) ?: pcm
        if (atDevice.isEmpty() && pending.isEmpty()) return
        val mono = if (pending.isEmpty()) atDevice else pending + atDevice
        val padding = IntByReference()
        if (client.hr(6, padding) < 0) return // GetCurrentPadding
        // Padding above bufferFrames is treated as no room.
        val available = (bufferFrames - padding.value).coerceAtLeast(0)
        if (available <= 0) {
            pending = capPending(mono)
            return
        }
        val target = minOf(available, mono.size)
        val dataRef = PointerByReference()
        if (render.hr(3, target, dataRef) < 0) return // GetBuffer
        val frameStorage = dataRef.value ?: return
        writeFrames(frameStorage, mono, target)
        if (render.hr(4, target, 0) < 0) return // ReleaseBuffer
        // Frames beyond what the endpoint accepted are carried over to the next call.
        pending = if (target < mono.size) capPending(mono.copyOfRange(target, mono.size)) else ShortArray(0)
    }

    /**
     * Blocking analog [writeMono48k]: ждёт, пока в endpoint освободится место, и дописывает
     * чанк ЦЕЛИКОМ. Возвращает false после [close] или при сбое COM-вызова (тогда
     * выставляется [invalidated]).
     */
    @Synchronized fun writeMono48kBlocking(pcm: ShortArray): Boolean {
        if (released.get()) return false
        if (pcm.isEmpty()) return true
        val atDevice = resampler?.push(pcm) ?: pcm
        // Заполняем endpoint-буфер лишь до ~60 ms, а не целиком.
        val targetFill = minOf(bufferFrames, format.sampleRate * 60 / 1000)
        var offset = 0
        val padding = IntByReference()
        while (offset < atDevice.size) {
            if (released.get()) return false
            if (client.hr(6, padding) < 0) { // GetCurrentPadding
                deviceInvalidated.set(true)
                return false
            }
            var room = targetFill - padding.value
            val remaining = atDevice.size - offset
            // Waits until room covers the rest of the chunk or 5 ms of frames (240 at 48 kHz).
            if (room < minOf(remaining, format.sampleRate / 200)) {
                // Места мало — спим 1–10 мс, пока устройство освободит буфер.
                val sleepFrames = minOf(remaining, format.sampleRate / 100) - room.coerceAtLeast(0)
                // Sleep length is the shortfall against up to 10 ms of frames, clamped to 1–10 ms.
                val sleepMs = (sleepFrames * 1000L / format.sampleRate).coerceIn(1L, 10L)
                try {
                    Thread.sleep(sleepMs)
                }
                catch (e: InterruptedException) {
                    // Restores the interrupt flag for the caller.
                    Thread.currentThread().interrupt()
                    return false
                }
                continue
            }
            if (room > remaining) room = remaining
            val dataRef = PointerByReference()
            if (render.hr(3, room, dataRef) < 0) { // GetBuffer
                deviceInvalidated.set(true)
                return false
            }
            val frameStorage = dataRef.value ?: return false
            // Writes the chunk without copying when it fits in one buffer.
            val slab = if (offset == 0 && room == atDevice.size) atDevice
            else atDevice.copyOfRange(offset, offset + room)
            writeFrames(frameStorage, slab, room)
            if (render.hr(4, room, 0) < 0) { // ReleaseBuffer
                deviceInvalidated.set(true)
                return false
            }
            offset += room
        }
        return true
    }

    private fun capPending(samples: ShortArray): ShortArray {
        // Over the cap, only the newest cap/2 samples stay: at 48 kHz, 9600 are allowed and 4800
        // kept.
        val cap = format.sampleRate / 5  // 200 ms защиты от бесконечного роста
        return if (samples.size <= cap) samples else samples.copyOfRange(samples.size - cap / 2, samples.size)
    }

    private fun writeFrames(dest: Pointer, mono: ShortArray, frames: Int) {
        val ch = format.channels
        if (format.floatSamples) {
            var o = 0L
            for (i in 0 until frames) {
                // Scales to [-1, 1); each mono sample is repeated for every channel.
                val f = mono[i] / 32768f
                for (c in 0 until ch) { dest.setFloat(o, f); o += 4 }
            }
        } else if (format.bitsPerSample == 16) {
            val interleaved = VoicePcm.monoToInterleavedPcm16(mono.copyOf(frames), ch)
            dest.write(0, interleaved, 0, interleaved.size)
        } else {
            var o = 0L
            for (i in 0 until frames) {
                // The sample goes into the upper 16 bits of a 32-bit integer.
                val s = mono[i].toInt() shl 16
                for (c in 0 until ch) { dest.setInt(o, s); o += 4 }
            }
        }
    }

    fun close() {
        // Only the first call stops and releases the COM objects; later calls return at once. The flag
        // is set before the lock, so a blocking write sees it and gives the lock up.
        if (!released.compareAndSet(false, true)) return
        synchronized(this) {
            runCatching { client.hr(11) } // Stop
            release(render)
            release(client)
        }
    }
}
