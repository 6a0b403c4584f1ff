package com.melderia.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

import com.sun.jna.Native
import com.sun.jna.Pointer

import java.awt.Rectangle
import java.awt.Window

import javax.swing.SwingUtilities

/**
 * Real fullscreen for the desktop window.
 *
 * On Windows fullscreen is toggled natively via JNA: the caption and resize frame are stripped from the top-level
 * HWND and it is resized to the monitor rect, then restored. Elsewhere Compose's `WindowPlacement.Fullscreen` is
 * used.
 */
class Fullscreen(private val state: WindowState) {
    private var window: Window? = null
    private var saved: Saved? = null
    private var floatingPosition = state.position
    var isFullscreen: Boolean = false
        private set

    fun attach(window: Window) {
        this.window = window
    }

    fun set(on: Boolean) {
        // Repeated calls with the current state return early, so a second enter never overwrites
        // the saved pre-fullscreen snapshot.
        if (on == isFullscreen) return
        val w = window
        if (!isWindows || w == null) {
            if (on) floatingPosition = state.position
            state.placement = if (on) WindowPlacement.Fullscreen else WindowPlacement.Floating
            // X11 can report the window at 0,0 after it leaves fullscreen: the position it had is set again.
            if (!on) javax.swing.Timer(500) { state.position = floatingPosition }.apply { isRepeats = false }.start()
            isFullscreen = on
            return
        }
        // Always toggle on the EDT.
        val apply = Runnable { applyWindows(w, on) }
        // invokeAndWait cannot be called on the EDT itself, so run directly there; otherwise block
        // until isFullscreen is updated.
        if (SwingUtilities.isEventDispatchThread()) apply.run()
        else SwingUtilities.invokeAndWait(apply)
    }

    fun toggle() = set(!isFullscreen)

    private fun applyWindows(w: Window, on: Boolean) {
        // A window without a native handle falls back to Compose placement, as off Windows.
        val hwnd = Native.getWindowPointer(w) ?: run {
            state.placement = if (on) WindowPlacement.Fullscreen else WindowPlacement.Floating
            isFullscreen = on
            return
        }
        val user32 = User32.INSTANCE
        if (on) {
            // Save the actual current HWND rect + style, whether the window is maximized and the AWT bounds
            // Compose is showing (used to re-adopt on exit).
            val style = user32.GetWindowLongPtrW(hwnd, User32.GWL_STYLE)
            // Un-maximize first, so the rect saved is the normal one; the maximized flag saved below
            // re-maximizes on exit.
            if (state.placement == WindowPlacement.Maximized) user32.ShowWindow(hwnd, User32.SW_RESTORE)
            val r = Win32Rect(); user32.GetWindowRect(hwnd, r)
            // Width and height come from the rect edges: left 100, right 1380 gives width 1280.
            saved = Saved(
                style, r.left, r.top, r.right - r.left, r.bottom - r.top,
                maximized = state.placement == WindowPlacement.Maximized,
                composeX = w.x, composeY = w.y, composeW = w.width, composeH = w.height,
            )
            val mi = Win32MonitorInfo()
            user32.GetMonitorInfoW(
                user32.MonitorFromWindow(hwnd, User32.MONITOR_DEFAULTTONEAREST), mi,
            )
            val m = mi.rcMonitor
            // Clear WS_CAPTION | WS_THICKFRAME.
            user32.SetWindowLongPtrW(hwnd, User32.GWL_STYLE, style and 0xC40000L.inv())
            // SWP_FRAMECHANGED makes Windows recompute the frame after the style change, so the
            // removed caption actually disappears.
            user32.SetWindowPos(
                hwnd,
                null,
                m.left,
                m.top,
                m.right - m.left,
                m.bottom - m.top,
                User32.SWP_NOZORDER or User32.SWP_FRAMECHANGED or User32.SWP_NOOWNERZORDER,
            )
            val screen = w.graphicsConfiguration.bounds
            // Pushes the monitor bounds into Compose as Floating, so Compose placement never reads
            // Fullscreen here; isFullscreen tracks the mode.
            adoptBounds(w, screen)
        } else {
            // Leaving with no snapshot returns before isFullscreen is cleared, so the flag stays
            // true.
            val s = saved ?: return
            // Restore exact style + rect + placement, then re-sync Compose's bounds to what's actually showing.
            user32.SetWindowLongPtrW(hwnd, User32.GWL_STYLE, s.style)
            user32.SetWindowPos(
                hwnd,
                null,
                s.x,
                s.y,
                s.width,
                s.height,
                User32.SWP_NOZORDER or User32.SWP_FRAMECHANGED or User32.SWP_NOOWNERZORDER,
            )
            if (s.maximized) {
                user32.ShowWindow(hwnd, User32.SW_MAXIMIZE)
                state.placement = WindowPlacement.Maximized
                syncWindowStateFromAwt(w)
            } else {
                adoptBounds(w, Rectangle(s.composeX, s.composeY, s.composeW, s.composeH))
            }
            saved = null
        }
        isFullscreen = on
        w.revalidate()
        w.repaint()
    }

    internal fun adoptBounds(w: Window, bounds: Rectangle) {
        w.bounds = bounds
        publishFloatingBounds(bounds.x, bounds.y, bounds.width, bounds.height)
    }

    /** Re-adopts the live window's bounds into Compose. */
    internal fun syncWindowStateFromAwt(w: Window) {
        publishFloatingBounds(w.x, w.y, w.width, w.height)
    }

    internal fun publishFloatingBounds(x: Int, y: Int, width: Int, height: Int) {
        state.placement = WindowPlacement.Floating
        state.position = WindowPosition(x.dp, y.dp)
        state.size = DpSize(width.dp, height.dp)
    }

    /**
     * The HWND rect is restored through SetWindowPos; the AWT bounds are re-published to Compose
     * separately.
     */
    private class Saved(
        val style: Long,
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
        val maximized: Boolean,
        val composeX: Int,
        val composeY: Int,
        val composeW: Int,
        val composeH: Int,
    )
}
