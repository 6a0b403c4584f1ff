/*
 * Saves the main window's size, position and maximized state, plus the mini-player's last spot, to
 * a properties file and reads them back. load falls back to defaults when the file or keys are
 * missing and raises sizes to the minimums. save reads a live WindowState and keeps the stored
 * floating geometry while the window isn't floating.
 */
package com.melderia.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.io.File
import java.util.Properties

data class WindowBounds(
    val size: DpSize = DpSize(1280.dp, 800.dp),
    val position: WindowPosition = WindowPosition.PlatformDefault,
    val maximized: Boolean = false,
    /** Последнее положение/размер мини-плеера. */
    val mini: MiniBounds? = null,
) {
    val placement: WindowPlacement
        get() = if (maximized) WindowPlacement.Maximized else WindowPlacement.Floating

    companion object {
        /**
         * Floors that load applies to stored sizes; a saved width of 0 loads as 800 dp.
         */
        const val MIN_WIDTH = 800f
        const val MIN_HEIGHT = 520f

        fun load(file: File): WindowBounds {
            val p = Properties()
            // An unreadable or missing file gives all defaults, mini bounds included.
            if (runCatching { file.inputStream().use(p::load) }.isFailure) return WindowBounds()
            // Положение мини-плеера, если все три ключа сохранены.
            val mini = p.getProperty("miniWidth")?.toIntOrNull()?.let { w ->
                val x = p.getProperty("miniX")?.toIntOrNull() ?: return@let null
                val y = p.getProperty("miniY")?.toIntOrNull() ?: return@let null
                MiniBounds(x, y, w)
            }
            val w = p.getProperty("width")?.toFloatOrNull() ?: return WindowBounds(mini = mini)
            // Unlike a missing width, a missing height drops the mini bounds as well.
            val h = p.getProperty("height")?.toFloatOrNull() ?: return WindowBounds()
            // Спасаемся от сохранённых битых bounds (нулевые/отрицательные размеры).
            val size = DpSize(w.coerceAtLeast(MIN_WIDTH).dp, h.coerceAtLeast(MIN_HEIGHT).dp)
            val x = p.getProperty("x")?.toFloatOrNull()
            val y = p.getProperty("y")?.toFloatOrNull()
            // Both coordinates must parse, or the platform default position is used.
            val position = if (x != null && y != null) {
                WindowPosition(x.dp, y.dp)
            } else {
                WindowPosition.PlatformDefault
            }
            // Only the exact string "true" counts as maximized.
            return WindowBounds(size, position, p.getProperty("maximized") == "true", mini)
        }

        /** [mini] — последнее положение мини-плеера (null — не сохранять). */
        fun save(file: File, state: WindowState, mini: MiniBounds? = null) {
            val p = Properties()
            // The size of a maximized or fullscreen window isn't its floating size, so the stored
            // geometry is reloaded and kept; if that read fails, the geometry is left out.
            if (state.placement != WindowPlacement.Floating) {
                runCatching { file.inputStream().use(p::load) }
            } else {
                p["width"] = state.size.width.value.toString()
                p["height"] = state.size.height.value.toString()
                val pos = state.position
                if (pos.isSpecified) {
                    p["x"] = pos.x.value.toString()
                    p["y"] = pos.y.value.toString()
                }
            }
            p["maximized"] = (state.placement == WindowPlacement.Maximized).toString()
            // In floating mode nothing is reloaded, so a null mini drops any saved mini bounds.
            if (mini != null) {
                p["miniX"] = mini.x.toString()
                p["miniY"] = mini.y.toString()
                p["miniWidth"] = mini.width.toString()
            }
            // Write errors are ignored.
            runCatching {
                file.parentFile?.mkdirs()
                file.outputStream().use { p.store(it, "MeldeRia window") }
            }
        }
    }
}
