/*
 * Maps the Win32 MONITORINFO layout for JNA; cbSize starts at 40, the byte size of its four
 * fields.
 */
package com.melderia.desktop

import com.sun.jna.Structure
import kotlin.jvm.JvmField

// Win32 MONITORINFO.

@Structure.FieldOrder("cbSize", "rcMonitor", "rcWork", "dwFlags")
class Win32MonitorInfo : Structure() {
    @JvmField var cbSize: Int = 40
    @JvmField var rcMonitor: Win32Rect = Win32Rect()
    @JvmField var rcWork: Win32Rect = Win32Rect()
    @JvmField var dwFlags: Int = 0
}
