package com.melderia.ui.mobile

/** The pointer on the screen, in device pixels (see [PipDrag.ScaleSpace]). */
data class PipScreenPointer(val x: Int, val y: Int)
