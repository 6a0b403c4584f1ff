/*
 * Converts pointer positions and window bounds between AWT user coordinates and a drag space. That
 * space is device pixels on per-monitor systems and unchanged elsewhere. A move stores the
 * pointer's device offset from the window corner, subtracts it from each new pointer, and converts
 * back with the monitor under the pointer. A resize keeps the corner and picks the monitor at it,
 * falling back to the anchor's monitor. Under Uniform every conversion returns its input.
 */
package com.melderia.ui.mobile

import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import kotlin.math.roundToInt

/**
 * Moving and resizing the frameless mini player by pointer drags.
 *
 * Windows places each monitor at its device-pixel origin and measures inside it in user units
 * (device pixels / scale), so a pointer crossing monitors is only continuous in device pixels:
 * there drags are measured in device pixels and turned back into the user units of the monitor the
 * window lands on. Other systems measure the whole desktop in one user space.
 */
object PipDrag {
    enum class ScaleSpace { PerMonitor, Uniform }

    /** Where a move started: the pointer's offset from the window's top-left, in device pixels. */
    data class MoveAnchor(val offsetX: Int, val offsetY: Int, val width: Int, val height: Int)

    /** Window bounds in AWT coordinates. */
    data class Bounds(val x: Int, val y: Int, val width: Int, val height: Int)

    fun scaleSpace(osName: String): ScaleSpace =
        if (osName.startsWith("Windows", ignoreCase = true)) ScaleSpace.PerMonitor else ScaleSpace.Uniform

    /**
     * Monitor bounds are in AWT user units; the scale comes from the default transform.
     */
    fun monitorOf(gc: GraphicsConfiguration): PipMonitor = gc.bounds.let {
        PipMonitor(it.x, it.y, it.width, it.height, gc.defaultTransform.scaleX, gc.defaultTransform.scaleY)
    }

    fun systemMonitors(): List<PipMonitor> =
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { monitorOf(it.defaultConfiguration) }

    /** The pointer now, in the space the drags are measured in; null where there is no pointer. */
    fun pointer(scaleSpace: ScaleSpace): PipScreenPointer? {
        val info = MouseInfo.getPointerInfo() ?: return null
        // The monitor the pointer is on supplies the origin and scale for the conversion.
        val monitor = monitorOf(info.device.defaultConfiguration)
        return PipScreenPointer(
            toDeviceX(info.location.x, monitor, scaleSpace),
            toDeviceY(info.location.y, monitor, scaleSpace),
        )
    }

    /**
     * Scales the distance from the monitor's origin: monitor x 1920, scale 1.5 and user x 2020
     * give 1920 + 150 = 2070.
     */
    fun toDeviceX(x: Int, monitor: PipMonitor, scaleSpace: ScaleSpace): Int =
        if (scaleSpace == ScaleSpace.Uniform) x else monitor.x + ((x - monitor.x) * monitor.scaleX).roundToInt()

    fun toDeviceY(y: Int, monitor: PipMonitor, scaleSpace: ScaleSpace): Int =
        if (scaleSpace == ScaleSpace.Uniform) y else monitor.y + ((y - monitor.y) * monitor.scaleY).roundToInt()

    fun moveAnchor(
        pointer: PipScreenPointer,
        windowX: Int,
        windowY: Int,
        windowWidth: Int,
        windowHeight: Int,
        monitor: PipMonitor,
        scaleSpace: ScaleSpace,
    ): MoveAnchor = MoveAnchor(
        pointer.x - toDeviceX(windowX, monitor, scaleSpace),
        pointer.y - toDeviceY(windowY, monitor, scaleSpace),
        windowWidth,
        windowHeight,
    )

    /** The window's bounds with its top-left following [pointer] at the anchor's offset. */
    fun moved(anchor: MoveAnchor, pointer: PipScreenPointer, monitors: List<PipMonitor>, scaleSpace: ScaleSpace): Bounds {
        // The pointer and the offset are both device values, so this subtraction holds across
        // monitors of different scales.
        val deviceX = pointer.x - anchor.offsetX
        val deviceY = pointer.y - anchor.offsetY
        // With no monitor under the pointer, toUserX and toUserY pass the device values through
        // unchanged.
        val monitor = monitorAt(pointer.x, pointer.y, monitors, scaleSpace)
        return Bounds(toUserX(deviceX, monitor, scaleSpace), toUserY(deviceY, monitor, scaleSpace), anchor.width, anchor.height)
    }

    /** The pointer's move from [from] to [to] in the user units of a monitor of the given scales. */
    fun userDelta(
        from: PipScreenPointer,
        to: PipScreenPointer,
        scaleXDenominator: Double,
        scaleYDenominator: Double,
        scaleSpace: ScaleSpace,
    ): Pair<Int, Int> =
        if (scaleSpace == ScaleSpace.Uniform) (to.x - from.x) to (to.y - from.y)
        else ((to.x - from.x) / scaleXDenominator).roundToInt() to ((to.y - from.y) / scaleYDenominator).roundToInt()

    /** Bounds of a window whose top-left stays at ([deviceX], [deviceY]) while it takes the new size. */
    fun resizedBounds(
        deviceX: Int,
        deviceY: Int,
        width: Int,
        height: Int,
        anchorMonitor: PipMonitor,
        monitors: List<PipMonitor>,
        scaleSpace: ScaleSpace,
    ): Bounds {
        // The monitor is found from the new corner. When that corner lies on no monitor, the
        // monitor the drag started on converts it.
        val monitor = monitorAt(deviceX, deviceY, monitors, scaleSpace) ?: anchorMonitor
        return Bounds(toUserX(deviceX, monitor, scaleSpace), toUserY(deviceY, monitor, scaleSpace), width, height)
    }

    /**
     * The inverse of toDeviceX: device x 2070 on that monitor gives 1920 + 100 = 2020. A null
     * monitor leaves x as it is.
     */
    private fun toUserX(x: Int, monitor: PipMonitor?, scaleSpace: ScaleSpace): Int =
        if (scaleSpace == ScaleSpace.Uniform || monitor == null) x else monitor.x + ((x - monitor.x) / monitor.scaleX).roundToInt()

    private fun toUserY(y: Int, monitor: PipMonitor?, scaleSpace: ScaleSpace): Int =
        if (scaleSpace == ScaleSpace.Uniform || monitor == null) y else monitor.y + ((y - monitor.y) / monitor.scaleY).roundToInt()

    /**
     * If several monitors contain the point, the first in list order wins.
     */
    private fun monitorAt(x: Int, y: Int, monitors: List<PipMonitor>, scaleSpace: ScaleSpace): PipMonitor? =
        monitors.firstOrNull { contains(it, x, y, scaleSpace) }

    /** Whether device point ([x], [y]) lies on [monitor]. */
    private fun contains(monitor: PipMonitor, x: Int, y: Int, scaleSpace: ScaleSpace): Boolean {
        // Monitor sizes are in user units, so in PerMonitor space they are scaled to device
        // pixels; 1280 wide at scale 1.5 covers 1920.
        val w = if (scaleSpace == ScaleSpace.Uniform) monitor.width else (monitor.width * monitor.scaleX).roundToInt()
        val h = if (scaleSpace == ScaleSpace.Uniform) monitor.height else (monitor.height * monitor.scaleY).roundToInt()
        // Right and bottom edges are exclusive, so a point on a shared edge belongs to the next
        // monitor.
        return x >= monitor.x && y >= monitor.y && x < monitor.x + w && y < monitor.y + h
    }
}
