/*
 * Wraps one libmpv handle. The constructor sets the options, initializes the handle, then starts a
 * daemon thread that blocks in mpv_wait_event and turns raw events into MpvEvent callbacks and
 * id-keyed property callbacks. Every libmpv call goes through call, which refuses a closed handle
 * and turns negative codes into IllegalStateException. close runs the beforeClose hooks, stops the
 * event thread and only then destroys the handle.
 */
package com.melderia.player.desktop

import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * One libmpv handle. `vo=libmpv` (drawn by [VideoRenderer]) unless [options] say otherwise; [options]
 * are set before the handle starts. Events and property changes are delivered on a thread of the
 * handle's own; listeners must not call [close].
 */
class MpvCore(options: Map<String, String> = emptyMap()) : AutoCloseable {
    private val mpv = LibMpv.INSTANCE
    internal val handle: Pointer = mpv.mpv_create() ?: error("mpv_create failed")
    private val observers = ConcurrentHashMap<Long, (String?) -> Unit>()
    private val listeners = CopyOnWriteArrayList<(MpvEvent) -> Unit>()
    private val beforeClose = CopyOnWriteArrayList<() -> Unit>()
    private val nextId = AtomicLong(1)
    @Volatile private var closing = false
    @Volatile private var closed = false
    private val events: Thread

    init {
        try {
            (mapOf("vo" to "libmpv") + options).forEach { (k, v) -> call(k) { mpv.mpv_set_option_string(handle, k, v) } }
            call("initialize") { mpv.mpv_initialize(handle) }
        } catch (e: IllegalStateException) {
            mpv.mpv_terminate_destroy(handle)
            throw e
        }
        events = Thread(::pump, "mpv-events").apply { isDaemon = true; start() }
    }

    fun command(args: Array<String>) {
        // libmpv expects a null-terminated argument array, hence the trailing null. The first
        // argument names the command in error messages.
        call(args.firstOrNull() ?: "command") { mpv.mpv_command(handle, arrayOf(*args, null)) }
    }

    fun setProperty(name: String, value: String) {
        call(name) { mpv.mpv_set_property_string(handle, name, value) }
    }

    fun getProperty(name: String): String? {
        if (closed) return null
        val p = mpv.mpv_get_property_string(handle, name) ?: return null
        return try { p.getString(0, "UTF-8") } finally { mpv.mpv_free(p) }
    }

    /** Calls [onChange] with the property's value as text (null while unavailable), first with its current one. */
    fun observe(name: String, onChange: (String?) -> Unit) {
        val id = nextId.getAndIncrement()
        // The callback is stored before mpv_observe_property, so a change event that arrives at
        // once on the event thread already finds it by id.
        observers[id] = onChange
        call(name) { mpv.mpv_observe_property(handle, id, name, FORMAT_STRING) }
    }

    fun onEvent(listener: (MpvEvent) -> Unit) {
        listeners += listener
    }

    /**
     * Loads [path] and waits for the first event [until] accepts, asking [poll] every 50 ms whether
     * to keep waiting; null when [poll] gave up. For one-shot handles.
     */
    internal fun loadAndAwait(path: String, until: (MpvEvent) -> Boolean, poll: () -> Boolean): MpvEvent? {
        val seen = LinkedBlockingQueue<MpvEvent>()
        // The listener is added before loadfile, so an event that comes quickly is not missed.
        onEvent { if (until(it)) seen += it }
        command(arrayOf("loadfile", path))
        while (true) {
            seen.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
            if (!poll()) return null
        }
    }

    /** Runs [block] at [close], before the handle is destroyed (a render context must go first). */
    internal fun beforeClose(block: () -> Unit) {
        beforeClose += block
    }

    @Synchronized
    override fun close() {
        if (closed) return
        // Set first, so calls made by the hooks or by other threads are refused from here on.
        // Together with @Synchronized, this makes a second close do nothing.
        closed = true
        beforeClose.forEach { it() }
        closing = true
        // Wakes the event thread out of its unbounded wait so it sees closing and exits. join
        // waits for that thread, which is why a listener calling close from it would wait on
        // itself.
        mpv.mpv_wakeup(handle)
        events.join()
        mpv.mpv_terminate_destroy(handle)
    }

    private fun pump() {
        while (!closing) {
            val e = mpv.mpv_wait_event(handle, -1.0)
            when (e.getInt(0)) {
                EVENT_SHUTDOWN -> return
                EVENT_FILE_LOADED -> emit(MpvEvent.FileLoaded)
                EVENT_PLAYBACK_RESTART -> emit(MpvEvent.PlaybackRestart)
                EVENT_END_FILE -> {
                    // Offsets follow libmpv's mpv_event layout: the data pointer is at 16 and the
                    // reply id at 8. In the end-file data, the reason is at 0 and the error code
                    // at 4.
                    val data = e.getPointer(16)
                    val error = data.getInt(4)
                    val reason = END_REASONS.getOrElse(data.getInt(0)) { "unknown" }
                    emit(MpvEvent.EndFile(reason, if (error < 0) mpv.mpv_error_string(error) else null))
                }
                EVENT_PROPERTY_CHANGE -> {
                    val data = e.getPointer(16)
                    // Only string-format values are read; any other format reaches the observer as
                    // null.
                    val value = if (data.getInt(8) == FORMAT_STRING) data.getPointer(16).getPointer(0).getString(0, "UTF-8") else null
                    observers[e.getLong(8)]?.let { runCatching { it(value) } }
                }
            }
        }
    }

    private fun emit(event: MpvEvent) = listeners.forEach { runCatching { it(event) } }

    /** Runs one libmpv call, refused once the handle is closed (it would reach freed memory). */
    private inline fun call(what: String, block: () -> Int) {
        if (closed) throw IllegalStateException("mpv $what: handle closed")
        val code = block()
        if (code < 0) throw IllegalStateException("mpv $what: ${mpv.mpv_error_string(code)}")
    }

    private companion object {
        const val FORMAT_STRING = 1
        const val EVENT_SHUTDOWN = 1
        const val EVENT_END_FILE = 7
        const val EVENT_FILE_LOADED = 8
        const val EVENT_PLAYBACK_RESTART = 21
        const val EVENT_PROPERTY_CHANGE = 22
        val END_REASONS = mapOf(0 to "eof", 2 to "stop", 3 to "quit", 4 to "error", 5 to "redirect")
    }
}
