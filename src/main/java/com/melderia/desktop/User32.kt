package com.melderia.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

/**
 * JNA binding for the user32 calls the native fullscreen path makes. user32.dll is loaded lazily on first use of
 * [INSTANCE], which only happens on Windows.
 */
internal interface User32 : StdCallLibrary {
    /** LONG_PTR: 64-bit on the 64-bit Windows the JVM runs on. */
    fun GetWindowLongPtrW(hwnd: Pointer, index: Int): Long
    fun SetWindowLongPtrW(hwnd: Pointer, index: Int, value: Long): Long
    fun GetWindowRect(hwnd: Pointer, rect: Win32Rect): Boolean
    fun ShowWindow(hwnd: Pointer, cmdShow: Int): Boolean
    fun MonitorFromWindow(hwnd: Pointer, flags: Int): Pointer?
    fun GetMonitorInfoW(monitor: Pointer?, info: Win32MonitorInfo): Boolean
    fun SetWindowPos(hwnd: Pointer, after: Pointer?, x: Int, y: Int, cx: Int, cy: Int, flags: Int): Boolean

    companion object {
        val INSTANCE: User32 by lazy { Native.load("user32", User32::class.java) }
        const val GWL_STYLE = -16
        const val SW_MAXIMIZE = 3
        const val SW_RESTORE = 9
        const val MONITOR_DEFAULTTONEAREST = 2
        const val SWP_NOZORDER = 0x0004
        const val SWP_FRAMECHANGED = 0x0020
        const val SWP_NOOWNERZORDER = 0x0200
    }
}
