/*
 * JNA stdcall binding to three ole32 functions: COM initialization, creating an instance from
 * class and interface id pointers, and freeing task memory.
 */
package com.melderia.desktop

import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary

/** COM-функции ole32 через JNA. */
interface Ole32 : StdCallLibrary {
    fun CoInitializeEx(reserved: Pointer?, flags: Int): Int
    fun CoCreateInstance(clsid: Pointer, outer: Pointer?, ctx: Int, iid: Pointer, out: PointerByReference): Int
    fun CoTaskMemFree(ptr: Pointer?)
}
