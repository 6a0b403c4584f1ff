/*
 * Owns one mpv software render context. libmpv's update callback marks work pending, and a daemon
 * thread wakes, renders into a Skia bitmap sized to the newest registered view, and publishes the
 * result as the latest frame. Each composed View draws that frame fitted to itself, and the first
 * draw of a new frame counts it as shown and records its interval and latency. Shared fields are
 * guarded by lock. Teardown is hooked into MpvCore.close so the context is freed before the
 * handle.
 */
package com.melderia.player.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onSizeChanged
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Rect

/**
 * Draws [core]'s video (and mpv's OSD) through libmpv's software render API, so no GL is needed:
 * a thread of its own renders each new frame into a bitmap the size of the newest view shown, and
 * every view draws the latest one, fitted to it. Keeps the figures the benchmark and
 * [LatencyCompensator] read.
 */
class VideoRenderer(core: MpvCore) {
    /**
     * readyNanos is when rendering finished, the point from which latency is measured.
     */
    private class Frame(val image: Image, val readyNanos: Long)

    private val mpv = LibMpv.INSTANCE
    private val context: Pointer
    private val lock = Object()
    private var updatePending = false
    private var width = 0
    private var height = 0
    // The sizes of the views shown, the newest last.
    private val views = ArrayList<IntArray>()
    @Volatile private var running = true
    private var latest: Frame? = null
    private var shown: Frame? = null
    /**
     * Bumped once per new frame. Because it is read inside the draw scope, every View redraws when
     * it changes.
     */
    private val published = mutableLongStateOf(0L)
    private val intervals = ArrayList<Double>()
    private val latencies = ArrayDeque<Double>()
    private var lastShownNanos = 0L
    // Kept in a field so JNA's native callback stays reachable.
    private val onUpdate = LibMpv.UpdateCallback { synchronized(lock) { updatePending = true; lock.notifyAll() } }
    private val thread: Thread

    /** Frames shown so far. */
    @Volatile var framesDrawn: Long = 0L
        private set

    /** How late a rendered frame reaches the screen, averaged over the recent ones. */
    @Volatile var presentationLatencyMs: Double = 0.0
        private set

    init {
        // Two characters plus the terminating zero byte.
        val apiType = Memory(3).apply { setString(0, "sw") }
        val ref = PointerByReference()
        val code = mpv.mpv_render_context_create(ref, core.handle, params(PARAM_API_TYPE to apiType))
        check(code >= 0) { "mpv render context: ${mpv.mpv_error_string(code)}" }
        context = ref.value
        mpv.mpv_render_context_set_update_callback(context, onUpdate, null)
        thread = Thread(::renderLoop, "mpv-render").apply { isDaemon = true; start() }
        // Stops the render thread and waits for it before freeing the context, so no render call
        // can reach freed memory. This runs before the handle itself is destroyed.
        core.beforeClose {
            synchronized(lock) { running = false; lock.notifyAll() }
            thread.join()
            mpv.mpv_render_context_set_update_callback(context, null, null)
            mpv.mpv_render_context_free(context)
        }
    }

    /** Intervals between the frames shown since the last call, in milliseconds. */
    fun takeIntervalsMs(): List<Double> = synchronized(lock) { intervals.toList().also { intervals.clear() } }

    @Composable
    fun View(modifier: Modifier = Modifier) {
        val viewSize = remember { IntArray(2) }
        DisposableEffect(viewSize) {
            // Registering makes this view the newest, so frames are rendered at its size. Leaving
            // hands the size back to the view registered before it.
            synchronized(lock) { views += viewSize }; resize()
            onDispose { synchronized(lock) { views -= viewSize }; resize() }
        }
        Canvas(modifier.fillMaxSize().onSizeChanged { viewSize[0] = it.width; viewSize[1] = it.height; resize() }) {
            published.longValue // redraw whenever a frame is published
            drawIntoCanvas { canvas ->
                synchronized(lock) {
                    val frame = latest ?: return@drawIntoCanvas
                    // Only the first draw of a frame counts it, however many views draw that
                    // frame.
                    if (frame !== shown) present(frame)
                    // For example, an 800×600 frame in a 400×400 view gets scale 0.5 and is drawn
                    // 400×300, centered 50 px from the top.
                    val scale = minOf(size.width / frame.image.width, size.height / frame.image.height)
                    val (w, h) = frame.image.width * scale to frame.image.height * scale
                    canvas.nativeCanvas.drawImageRect(frame.image, Rect.makeXYWH((size.width - w) / 2, (size.height - h) / 2, w, h))
                }
            }
        }
    }

    /** Counts [frame] as shown (called under [lock]) and lets the one before it go. */
    private fun present(frame: Frame) {
        val now = System.nanoTime()
        shown?.image?.close()
        shown = frame
        // The first frame has nothing before it, so no interval is recorded for it.
        if (lastShownNanos != 0L) intervals += (now - lastShownNanos) / 1e6
        lastShownNanos = now
        latencies.addLast((now - frame.readyNanos) / 1e6)
        // Keeps a rolling window of the last 60 frames, and the published latency is their mean.
        if (latencies.size > 60) latencies.removeFirst()
        presentationLatencyMs = latencies.average()
        framesDrawn++
    }

    private fun resize() = synchronized(lock) {
        width = views.lastOrNull()?.get(0) ?: 0
        height = views.lastOrNull()?.get(1) ?: 0
        // Forces a render at the new size even when mpv has signalled nothing new.
        updatePending = true
        lock.notifyAll()
    }

    private fun renderLoop() {
        val format = Memory(5).apply { setString(0, "rgb0") }
        val sizeArg = Memory(8)
        val stride = Memory(8)
        var bitmap: Bitmap? = null
        var target: Memory? = null
        while (true) {
            val (w, h) = synchronized(lock) {
                // Sleeps until an update callback or a resize. If running has turned false, the
                // loop ends.
                while (running && !updatePending) lock.wait()
                if (!running) break
                updatePending = false
                width to height
            }
            // Called on every wake, before the size check, so each update mpv signalled is
            // answered even when no view exists.
            mpv.mpv_render_context_update(context)
            if (w <= 0 || h <= 0) continue
            // A new size needs a new bitmap, and the params point at that bitmap's pixel memory,
            // so both are rebuilt together.
            if (bitmap == null || target == null || bitmap.width != w || bitmap.height != h) {
                bitmap?.close()
                // mpv's rgb0 writes R, G, B and an unused byte, the same order as RGBA_8888.
                // OPAQUE makes Skia ignore the fourth byte.
                bitmap = Bitmap().apply { allocPixels(ImageInfo(w, h, ColorType.RGBA_8888, ColorAlphaType.OPAQUE)) }
                sizeArg.setInt(0, w)
                sizeArg.setInt(4, h)
                stride.setLong(0, bitmap.rowBytes.toLong())
                target = params(
                    PARAM_SW_SIZE to sizeArg,
                    PARAM_SW_FORMAT to format,
                    PARAM_SW_STRIDE to stride,
                    PARAM_SW_POINTER to Pointer(bitmap.peekPixels()!!.addr),
                )
            }
            if (mpv.mpv_render_context_render(context, target) < 0) continue
            // mpv wrote straight into the pixel memory, so Skia is told before an image is made
            // from it.
            bitmap.notifyPixelsChanged()
            val frame = Frame(Image.makeFromBitmap(bitmap), System.nanoTime())
            synchronized(lock) {
                // A frame published but never shown is let go here; a shown one when the next shows.
                latest?.takeIf { it !== shown }?.image?.close()
                latest = frame
            }
            published.longValue++
        }
        bitmap?.close()
    }

    /** A zero-terminated mpv_render_param array. */
    private fun params(vararg entries: Pair<Int, Pointer>): Memory = Memory(16L * (entries.size + 1)).apply {
        clear()
        entries.forEachIndexed { i, (type, data) ->
            setInt(16L * i, type)
            setPointer(16L * i + 8, data)
        }
    }

    private companion object {
        const val PARAM_API_TYPE = 1
        const val PARAM_SW_SIZE = 17
        const val PARAM_SW_FORMAT = 18
        const val PARAM_SW_STRIDE = 19
        const val PARAM_SW_POINTER = 20
    }
}
