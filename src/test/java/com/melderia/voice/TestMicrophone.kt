package com.melderia.voice

import java.util.concurrent.locks.LockSupport
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import javax.sound.sampled.spi.MixerProvider

/**
 * A microphone for the tests, listed by Java Sound while [on] is set. Its line gives silence at the pace of a real
 * one, ignores interrupts while it waits, and once closed reads 0 bytes, as Java Sound's own lines do.
 */
class TestMicrophone : MixerProvider() {
    companion object {
        @Volatile var on = false
        @Volatile var reads = 0
        private val micInfo: Mixer.Info = object : Mixer.Info("Test microphone", "tests", "silent input", "1") {}
    }

    override fun getMixerInfo(): Array<Mixer.Info> = if (on) arrayOf(micInfo) else emptyArray()

    override fun getMixer(info: Mixer.Info?): Mixer = if (on && info === micInfo) Mic() else throw IllegalArgumentException()

    private abstract class Base(private val info: Line.Info) : Line {
        @Volatile var opened = false
        override fun getLineInfo() = info
        override fun open() { opened = true }
        override fun close() { opened = false }
        override fun isOpen() = opened
        override fun getControls() = emptyArray<Control>()
        override fun isControlSupported(control: Control.Type?) = false
        override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException()
        override fun addLineListener(listener: LineListener?) {}
        override fun removeLineListener(listener: LineListener?) {}
    }

    private class Mic : Base(Line.Info(Mixer::class.java)), Mixer {
        private val lineInfo = DataLine.Info(TargetDataLine::class.java, AudioFormat(48000f, 16, 1, true, false))
        override fun getMixerInfo() = micInfo
        override fun getSourceLineInfo() = emptyArray<Line.Info>()
        override fun getTargetLineInfo() = arrayOf<Line.Info>(lineInfo)
        override fun getSourceLineInfo(info: Line.Info?) = emptyArray<Line.Info>()
        override fun getTargetLineInfo(info: Line.Info?) = if (isLineSupported(info)) arrayOf<Line.Info>(lineInfo) else emptyArray()
        override fun isLineSupported(info: Line.Info?) = info != null && lineInfo.matches(info)
        override fun getLine(info: Line.Info?): Line = if (isLineSupported(info)) Capture(lineInfo) else throw IllegalArgumentException()
        override fun getMaxLines(info: Line.Info?) = AudioSystem.NOT_SPECIFIED
        override fun getSourceLines() = emptyArray<Line>()
        override fun getTargetLines() = emptyArray<Line>()
        override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = throw IllegalArgumentException()
        override fun unsynchronize(lines: Array<out Line>?) = throw IllegalArgumentException()
        override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean) = false
    }

    private class Capture(info: DataLine.Info) : Base(info), TargetDataLine {
        private val fmt = info.formats[0]
        @Volatile private var running = false
        override fun open(format: AudioFormat?, bufferSize: Int) = open()
        override fun open(format: AudioFormat?) = open()
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            reads++
            if (!opened) return 0
            // Waits as long as the bytes take to record, as a real line blocks.
            val until = System.nanoTime() + len * 1_000_000_000L / 96_000
            while (opened && System.nanoTime() < until) LockSupport.parkNanos(1_000_000)
            if (!opened) return 0
            b.fill(0, off, off + len)
            return len
        }
        override fun drain() {}
        override fun flush() {}
        override fun start() { running = true }
        override fun stop() { running = false }
        override fun isRunning() = running
        override fun isActive() = running
        override fun getFormat() = fmt
        override fun getBufferSize() = 7680
        override fun available() = 0
        override fun getFramePosition() = 0
        override fun getLongFramePosition() = 0L
        override fun getMicrosecondPosition() = 0L
        override fun getLevel() = AudioSystem.NOT_SPECIFIED.toFloat()
    }
}
