/*
 * Checks window geometry. Main-window bounds are saved to and loaded from a properties file. The
 * mini player is placed on the work area at a given aspect, and drags are converted between user
 * and device coordinates when monitors have different scales.
 */
package com.melderia.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.melderia.ui.mobile.PipDrag
import com.melderia.ui.mobile.PipMonitor
import com.melderia.ui.mobile.PipScreenPointer
import java.awt.Rectangle
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

/** Window bounds kept across starts, and the mini player's placement and drags. */
class GeometryTest {
    @Test
    fun boundsRoundTripAndAMaximizedWindowKeepsItsFloatingSize() {
        val file = File.createTempFile("melderia-bounds", ".properties").apply { deleteOnExit() }
        WindowBounds.save(file, WindowState(size = DpSize(900.dp, 300.dp), position = WindowPosition(40.dp, 50.dp)), MiniBounds(5, 6, 320))
        // The saved 300 height loads as 520. A height under that is raised on load, while 900 wide
        // is kept.
        assertEquals(WindowBounds(DpSize(900.dp, 520.dp), WindowPosition(40.dp, 50.dp), false, MiniBounds(5, 6, 320)), WindowBounds.load(file))
        // A maximized window saves only its placement and no mini bounds. The floating size,
        // position and mini bounds from the first save survive.
        WindowBounds.save(file, WindowState(placement = WindowPlacement.Maximized, size = DpSize(2000.dp, 1200.dp)))
        assertEquals(WindowBounds(DpSize(900.dp, 520.dp), WindowPosition(40.dp, 50.dp), true, MiniBounds(5, 6, 320)), WindowBounds.load(file))
        file.delete()
        // A missing file loads the defaults.
        assertEquals(WindowBounds(), WindowBounds.load(file))
    }

    @Test
    fun pipSitsBottomRightAtTheAspectAndStaysOnScreen() {
        val work = Rectangle(0, 0, 1920, 1040)
        // With no saved bounds, a 400-wide window at 16:9 is 225 high. It sits 16 px from the
        // right (1920 - 400 - 1504) and from the bottom (1040 - 225 - 799).
        assertEquals(Rectangle(1504, 799, 400, 225), PipPlacement.bounds(work, 16.0 / 9, null))
        // Saved bounds far off screen are pulled in so the 320x170 window touches the work area's
        // corner: 1920 - 320 = 1600 and 1040 - 170 = 870.
        assertEquals(Rectangle(1600, 870, 320, 170), PipPlacement.bounds(work, 0.0 + 320.0 / 170, MiniBounds(5000, 5000, 320)))
        // At aspect 0.5 a 900-wide request would be 1800 high. The expected 520 high is half the
        // 1040 work height, and 260 wide keeps the aspect; the negative position is clamped to 0.
        assertEquals(Rectangle(0, 0, 260, 520), PipPlacement.bounds(work, 0.5, MiniBounds(-50, -50, 900)))
        // Both expect 400, 240 plus 160. The 160 comes either from the horizontal drag or from the
        // vertical 90 times 16/9, so the larger contribution decides the width.
        assertEquals(400, PipPlacement.resizedWidth(240, 160, 10, 16.0 / 9))
        assertEquals(400, PipPlacement.resizedWidth(240, 10, 90, 16.0 / 9))
        assertEquals(PipPlacement.MIN_WIDTH, PipPlacement.resizedWidth(300, -500, 0, 16.0 / 9))
    }

    @Test
    fun dragsFollowThePointerInEachScaleSpace() {
        // Two side-by-side monitors: the right one at 150 % scale starts at x 1920.
        val left = PipMonitor(0, 0, 1920, 1080, 1.0, 1.0)
        val right = PipMonitor(1920, 0, 1280, 720, 1.5, 1.5)
        val uniform = PipDrag.ScaleSpace.Uniform
        val anchor = PipDrag.moveAnchor(PipScreenPointer(110, 120), 100, 100, 400, 225, left, uniform)
        // Under uniform scaling the window moves by the pointer's delta (100, 200).
        assertEquals(PipDrag.Bounds(200, 300, 400, 225), PipDrag.moved(anchor, PipScreenPointer(210, 320), listOf(left, right), uniform))

        // Windows: the right monitor is at 150 %; device pixels past its origin are user units x 1.5.
        val perMonitor = PipDrag.scaleSpace("Windows 11")
        // 2020 is 100 user units past the right monitor's origin, which is 150 device pixels at
        // 1.5.
        assertEquals(1920 + 150, PipDrag.toDeviceX(2020, right, perMonitor))
        val crossing = PipDrag.moveAnchor(PipScreenPointer(1900, 10), 1800, 0, 400, 225, left, perMonitor)
        // The pointer keeps its offset of 100, 10 inside the window. The expected 267 and 100
        // equal (2420 - 100 - 1920) / 1.5 and (160 - 10) / 1.5 on the right monitor.
        assertEquals(PipDrag.Bounds(1920 + 267, 100, 400, 225), PipDrag.moved(crossing, PipScreenPointer(2420, 160), listOf(left, right), perMonitor))
        // A device delta of (150, -30) divided by the 1.5 scale gives user units (100, -20).
        assertEquals(100 to -20, PipDrag.userDelta(PipScreenPointer(2000, 100), PipScreenPointer(2150, 70), 1.5, 1.5, perMonitor))
        // An x past 1920 is placed on the right monitor: (2070 - 1920) / 1.5 = 100 and 10 / 1.5 ≈
        // 7.
        assertEquals(PipDrag.Bounds(1920 + 100, 7, 320, 180), PipDrag.resizedBounds(2070, 10, 320, 180, left, listOf(left, right), perMonitor))
        // A left edge outside every monitor is returned unchanged.
        assertEquals(PipDrag.Bounds(-40, 10, 320, 180), PipDrag.resizedBounds(-40, 10, 320, 180, left, listOf(left, right), perMonitor))
    }
}
