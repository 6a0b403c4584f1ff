/*
 * Moves keyboard focus between a window and a lazily created helper frame on the AWT event thread,
 * for the benchmark's focus changes.
 */
package com.melderia.desktop

import java.awt.Window

import javax.swing.JFrame
import javax.swing.SwingUtilities

/** The small window the benchmark hands focus to. */
private val focusHelper by lazy {
    JFrame("Benchmark focus helper").apply { setBounds(0, 0, 200, 80) }
}

/** Moves focus away from [window] to a small helper window ([away]), or back to [window]. */
internal fun switchFocus(window: Window, away: Boolean) = SwingUtilities.invokeLater {
    val target = if (away) focusHelper.apply { isVisible = true } else window
    target.toFront()
    target.requestFocus()
}
