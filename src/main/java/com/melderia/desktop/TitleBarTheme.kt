/*
 * Sets the native title bar to dark or light through the DWM window attribute on Windows. It does
 * nothing on other systems, or before the window has a native handle.
 */
package com.melderia.desktop

import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import java.awt.Window

/** True when the JVM runs on Windows; every Win32 call (user32, dwmapi, ole32) is behind it. */
internal val isWindows: Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)

/**
 * Makes the window's title bar dark or light. On Windows this sets DWMWA_USE_IMMERSIVE_DARK_MODE (20; Windows 10
 * builds before 20H1 only know it as 19) on the window's handle; elsewhere there is nothing to do.
 */
internal fun useTitleBarTheme(window: Window, dark: Boolean) {
    // A window without a native peer has no handle yet.
    if (!isWindows || !window.isDisplayable) return
    val hwnd = Native.getWindowPointer(window) ?: return
    val value = IntByReference(if (dark) 1 else 0)
    // A negative HRESULT means attribute 20 was refused, so the older id 19 is tried with the same
    // value.
    if (Dwmapi.INSTANCE.DwmSetWindowAttribute(hwnd, 20, value, 4) < 0) {
        Dwmapi.INSTANCE.DwmSetWindowAttribute(hwnd, 19, value, 4)
    }
}
