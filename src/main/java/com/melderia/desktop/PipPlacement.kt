package com.melderia.desktop

import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import kotlin.math.roundToInt

/**
 * Geometry of the native mini-player window. Coordinates are those of the work
 * area (the monitor minus taskbar/dock).
 */
object PipPlacement {

    const val DEFAULT_WIDTH = 400

    /** Keep the PiP big enough to read and grab for dragging. */
    const val MIN_WIDTH = 240

    /** Gap kept between the PiP and the work-area edge when defaulting. */
    const val MARGIN = 16

    /**
     * Width÷height of the stream. A non-positive aspect falls back to 16:9, and
     * any other is kept between 0.5 and 3.0.
     */
    fun ratio(aspect: Double): Double =
        if (aspect > 0) aspect.coerceIn(0.5, 3.0) else 16.0 / 9.0

    /**
     * Bounds inside [work] at the stream [aspect], reusing [remembered] size and
     * position when available. A fresh window sits bottom-right.
     */
    fun bounds(work: Rectangle, aspect: Double, remembered: MiniBounds?): Rectangle {
        val r = ratio(aspect)
        var width = (remembered?.width ?: DEFAULT_WIDTH)
            .coerceIn(MIN_WIDTH, (work.width / 2).coerceAtLeast(MIN_WIDTH))
        // At 16:9 the default width 400 gives height 225.
        var height = (width / r).roundToInt()
        // The floor MIN_WIDTH * 9 / 16 = 135 keeps the cap above zero on a tiny work area. Once
        // height is capped, width is re-derived so the aspect holds.
        val maxHeight = (work.height / 2).coerceAtLeast(MIN_WIDTH * 9 / 16)
        if (height > maxHeight) {
            height = maxHeight
            width = (height * r).roundToInt()
        }

        // Bottom-right default, inset by MARGIN from the work-area edges.
        val defaultX = work.x + work.width - width - MARGIN
        val defaultY = work.y + work.height - height - MARGIN
        // A remembered position is used as saved. The clamp below pulls it back on-screen.
        val x = remembered?.x ?: defaultX
        val y = remembered?.y ?: defaultY

        // Clamp fully inside the work area so no part is off-screen.
        val maxX = (work.x + work.width - width).coerceAtLeast(work.x)
        val maxY = (work.y + work.height - height).coerceAtLeast(work.y)
        return Rectangle(x.coerceIn(work.x, maxX), y.coerceIn(work.y, maxY), width, height)
    }

    /**
     * New width for a PiP dragged by a bottom corner, both edges following the
     * pointer at once (like any window corner). Width dominates for horizontal
     * drags; a dominant vertical drag drives width off the locked [ratio], so
     * dragging straight down or up grows the PiP too. Never below [MIN_WIDTH].
     */
    fun resizedWidth(width: Int, dx: Int, dy: Int, ratio: Double): Int {
        // A vertical drag is converted to a width change, for example dy 90 at 16:9 gives 160. The
        // larger magnitude wins, so with dx 50 that vertical move decides.
        val fromVertical = (dy * ratio).roundToInt()
        val delta = if (kotlin.math.abs(fromVertical) > kotlin.math.abs(dx)) fromVertical else dx
        return (width + delta).coerceAtLeast(MIN_WIDTH)
    }

    /**
     * Work area (minus taskbar/dock) of the monitor the PiP should open on:
     * the one holding the position of [last], so the PiP lands where the user left
     * it, else the monitor of [near], else the primary display.
     */
    fun workArea(near: Window?, last: MiniBounds?): Rectangle {
        val screens = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .map { it.defaultConfiguration }
        // Matches the monitor whose full bounds hold the saved top-left corner, not its work area.
        val gc = last?.let { saved ->
            screens.firstOrNull { it.bounds.contains(Point(saved.x, saved.y)) }
        } ?: near?.graphicsConfiguration
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
                .defaultConfiguration
        val screen = gc.bounds
        // Insets remove the taskbar/dock so the returned rectangle is the usable work area.
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
        return Rectangle(
            screen.x + insets.left,
            screen.y + insets.top,
            screen.width - insets.left - insets.right,
            screen.height - insets.top - insets.bottom,
        )
    }
}
