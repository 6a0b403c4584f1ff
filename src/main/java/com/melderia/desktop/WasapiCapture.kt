package com.melderia.desktop

import com.melderia.voice.StreamingResampler
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteOrder

/**
 * WASAPI capture stream in the endpoint's mix format; [readMono48k] hands out what arrived as 48 kHz mono.
 */
class WasapiCapture(
    private val client: Pointer,
    private val capture: Pointer,
    private val format: WasapiMixFormat,
) {
    private var closed = false
    private val resampler = if (format.sampleRate == 48_000) null else StreamingResampler(format.sampleRate, 48_000)
    private val bytesPerSample = format.bitsPerSample / 8

    /** True once a call reported AUDCLNT_E_DEVICE_INVALIDATED: the endpoint is gone and must be reopened. */
    @Volatile var invalidated = false
        private set

    /**
     * Drains every packet available now, mixes each frame down to mono and resamples to 48 kHz. Empty when
     * nothing arrived, after [close] or once [invalidated].
     */
    @Synchronized fun readMono48k(): ShortArray {
        if (closed || invalidated) return ShortArray(0)
        var mono = ShortArray(0)
        val packet = IntByReference()
        while (ok(capture.hr(5, packet)) && packet.value > 0) { // GetNextPacketSize
            val data = PointerByReference()
            val frames = IntByReference()
            val flags = IntByReference()
            if (!ok(capture.hr(3, data, frames, flags, null, null))) break // GetBuffer
            val n = frames.value
            val chunk = ShortArray(n)
            // AUDCLNT_BUFFERFLAGS_SILENT: the packet is to be read as silence.
            if (flags.value and 2 == 0 && n > 0) mixDown(data.value, n, chunk)
            if (!ok(capture.hr(4, n))) break // ReleaseBuffer
            mono += chunk
        }
        return if (mono.isEmpty()) mono else resampler?.push(mono) ?: mono
    }

    private fun mixDown(src: Pointer, frames: Int, out: ShortArray) {
        val ch = format.channels
        val buf = src.getByteBuffer(0, frames.toLong() * ch * bytesPerSample).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames) {
            var sum = 0
            for (c in 0 until ch) {
                val at = (i * ch + c) * bytesPerSample
                // An integer sample's top 16 bits are its last two bytes.
                sum += if (format.floatSamples) (buf.getFloat(at) * 32767f).toInt().coerceIn(-32768, 32767)
                else buf.getShort(at + bytesPerSample - 2).toInt()
            }
            out[i] = (sum / ch).toShort()
        }
    }

    private fun ok(hr: Int): Boolean {
        if (hr == AUDCLNT_E_DEVICE_INVALIDATED) invalidated = true
        return hr >= 0
    }

    @Synchronized fun close() {
        if (closed) return
        closed = true
        runCatching { client.hr(11) } // Stop
        release(capture)
        release(client)
    }

    private companion object {
        const val AUDCLNT_E_DEVICE_INVALIDATED = 0x88890004.toInt()
    }
}
