/*
 * Maps the Win32 RECT for JNA as four Int edges, stored in left, top, right, bottom order.
 */
package com.melderia.desktop

import com.sun.jna.Structure
import kotlin.jvm.JvmField

// Win32 RECT.

@Structure.FieldOrder("left", "top", "right", "bottom")
class Win32Rect : Structure() {
    @JvmField var left: Int = 0
    @JvmField var top: Int = 0
    @JvmField var right: Int = 0
    @JvmField var bottom: Int = 0
}
