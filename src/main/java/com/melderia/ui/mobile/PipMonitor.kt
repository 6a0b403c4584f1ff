package com.melderia.ui.mobile

/**
 * One monitor as AWT reports it: [x], [y] its origin, [width] x [height] its size in user space,
 * [scaleX] / [scaleY] device pixels per user unit.
 */
data class PipMonitor(val x: Int, val y: Int, val width: Int, val height: Int, val scaleX: Double, val scaleY: Double)
