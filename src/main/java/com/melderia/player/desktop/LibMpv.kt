/*
 * Binds libmpv's C functions through JNA, one Kotlin method per C function, with handles as raw
 * pointers. MpvCore drives the client calls and VideoRenderer the render-context ones. The native
 * library is loaded only when INSTANCE is first used.
 */
package com.melderia.player.desktop

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/** The part of libmpv's C API (client.h, render.h) the player uses. */
internal interface LibMpv : Library {
    fun mpv_create(): Pointer?
    fun mpv_initialize(ctx: Pointer): Int
    fun mpv_terminate_destroy(ctx: Pointer)
    fun mpv_set_option_string(ctx: Pointer, name: String, data: String): Int
    fun mpv_command(ctx: Pointer, args: Array<String?>): Int
    fun mpv_set_property_string(ctx: Pointer, name: String, data: String): Int
    /**
     * libmpv owns the returned string, and it must be handed back with mpv_free. The result is
     * null when the property is unavailable.
     */
    fun mpv_get_property_string(ctx: Pointer, name: String): Pointer?
    fun mpv_observe_property(ctx: Pointer, id: Long, name: String, format: Int): Int
    /**
     * A negative timeout blocks until an event arrives or mpv_wakeup is called. The returned event
     * memory stays owned by libmpv.
     */
    fun mpv_wait_event(ctx: Pointer, timeout: Double): Pointer
    fun mpv_wakeup(ctx: Pointer)
    fun mpv_free(data: Pointer)
    fun mpv_error_string(error: Int): String

    /**
     * On success the new render context is written into res. params is a zero-terminated
     * mpv_render_param array.
     */
    fun mpv_render_context_create(res: PointerByReference, mpv: Pointer, params: Pointer): Int
    fun mpv_render_context_set_update_callback(ctx: Pointer, callback: UpdateCallback?, data: Pointer?)
    fun mpv_render_context_update(ctx: Pointer): Long
    fun mpv_render_context_render(ctx: Pointer, params: Pointer): Int
    fun mpv_render_context_free(ctx: Pointer)

    fun interface UpdateCallback : Callback {
        fun invoke(data: Pointer?)
    }

    companion object {
        // Debian's libmpv2 ships only the versioned name, which JNA may not find from "mpv".
        val INSTANCE: LibMpv by lazy {
            runCatching { Native.load("mpv", LibMpv::class.java) }
                .getOrElse { Native.load("libmpv.so.2", LibMpv::class.java) }
        }
    }
}
