package com.melderia.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

/**
 * Minimal JNA binding for the Desktop Window Manager's DwmSetWindowAttribute. dwmapi.dll is loaded lazily on
 * first use of [INSTANCE].
 */
internal interface Dwmapi : StdCallLibrary {
    /**
     * Returns an HRESULT from dwmapi; size is the byte count of the referenced value.
     */
    fun DwmSetWindowAttribute(hwnd: Pointer, attribute: Int, value: IntByReference, size: Int): Int

    companion object {
        val INSTANCE: Dwmapi by lazy { Native.load("dwmapi", Dwmapi::class.java) }
    }
}
