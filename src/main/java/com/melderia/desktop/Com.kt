package com.melderia.desktop

import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Calls the COM method at [vtableSlot] of this interface pointer, passing the object itself as the first argument,
 * and returns its HRESULT (negative on failure).
 */
internal fun Pointer.hr(vtableSlot: Int, vararg args: Any?): Int {
    val method = getPointer(0).getPointer(vtableSlot.toLong() * Native.POINTER_SIZE)
    return Function.getFunction(method, Function.ALT_CONVENTION).invokeInt(arrayOf(this, *args))
}

/** IUnknown::Release (slot 2). */
internal fun release(p: Pointer) {
    p.hr(2)
}
