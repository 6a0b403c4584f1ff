/*
 * Calls COM methods through JNA. It reads a function pointer from an interface's vtable and
 * invokes it with the interface pointer prepended as the implicit this argument.
 */
package com.melderia.desktop

import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.Pointer

/** COM methods are stdcall on 32-bit x86; 64-bit Windows has a single calling convention. */
private val COM_CONVENTION = if (Native.POINTER_SIZE == 4) Function.ALT_CONVENTION else Function.C_CONVENTION

/**
 * Calls the COM method at [vtableSlot] of this interface pointer, passing the object itself as the first argument,
 * and returns its HRESULT (negative on failure).
 */
internal fun Pointer.hr(vtableSlot: Int, vararg args: Any?): Int {
    // The object's first word points to its vtable, and slot n sits n pointers in; slot 2 is at
    // byte 16 on 64-bit.
    val method = getPointer(0).getPointer(vtableSlot.toLong() * Native.POINTER_SIZE)
    return Function.getFunction(method, COM_CONVENTION).invokeInt(arrayOf(this, *args))
}

/** IUnknown::Release (slot 2). */
internal fun release(p: Pointer) {
    p.hr(2)
}
