/*
 * Shows an undecorated Swing progress window for the Windows setup run: a rounded card holding a
 * logo, title, status line, animated bar and hint. Each public method posts its work with
 * invokeLater, so callers on any thread get event-thread execution in call order (show, then
 * progress updates, then close). The status label and bar are created with the object, so progress
 * calls update them even if they run before show. The bar's own timer eases the drawn fill toward
 * the last target until close stops it.
 */
package com.melderia.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.WindowConstants
import javax.swing.border.EmptyBorder

/**
 * Undecorated progress window shown while the Windows setup runs.
 */
class WindowsSetupUi {
    /**
     * Stays null until the show task runs and again after close, so close before show only stops
     * the bar.
     */
    private var frame: JFrame? = null
    private val bar = SetupProgressBar()
    private val status = JLabel(" ")

    /** Builds and shows the window on the Swing thread and starts the bar animation. */
    fun show(version: String, titleText: String = "Installing MeldeRia") {
        SwingUtilities.invokeLater {
            status.foreground = Palette.dim
            status.font = uiFont(Font.PLAIN, 13f)
            status.text = "Version $version · Starting…"

            val title = JLabel(titleText).apply {
                foreground = Palette.text
                font = uiFont(Font.BOLD, 16f)
            }

            val hint = JLabel("MeldeRia opens when it's done").apply {
                foreground = Palette.faint
                font = uiFont(Font.PLAIN, 12f)
            }

            val rows = JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(title)
                add(Box.createVerticalStrut(4))
                add(status)
            }

            val header = JPanel(BorderLayout(16, 0)).apply {
                isOpaque = false
                add(LaunchUpdateWindow.logoComponent(52), BorderLayout.WEST)
                add(rows, BorderLayout.CENTER)
            }

            val body = Card().apply {
                layout = BorderLayout(0, 18)
                border = EmptyBorder(22, 24, 18, 22)
                add(header, BorderLayout.NORTH)
                add(bar, BorderLayout.CENTER)
                add(hint, BorderLayout.SOUTH)
            }

            frame = JFrame("MeldeRia").apply {
                isUndecorated = true
                // Transparent background only where per-pixel translucency is supported.
                if (translucencySupported()) background = Color(0, 0, 0, 0)
                // The system close request is ignored, so only close() removes the window.
                defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
                iconImages = LaunchUpdateWindow.windowIcons()

                // Lets the undecorated window be dragged by its card.
                val drag = object : MouseAdapter() {
                    // Press point in card coordinates; because the card moves with the window,
                    // each drag adds the pointer's offset from it: press at (10,10), drag event at
                    // (15,12) moves the window by (5,2).
                    private var from: Point? = null
                    override fun mousePressed(e: MouseEvent) { from = e.point }
                    override fun mouseDragged(e: MouseEvent) {
                        // A drag that arrives without a recorded press does nothing.
                        val start = from ?: return
                        setLocation(x + e.x - start.x, y + e.y - start.y)
                    }
                }
                body.addMouseListener(drag)
                body.addMouseMotionListener(drag)
                contentPane = body

                isResizable = false
                pack()
                // Keeps the packed height but widens to at least 440: a 380-pixel pack becomes
                // 440, while 500 stays 500.
                size = Dimension(maxOf(width, 440), height)
                setLocationRelativeTo(null)
                isVisible = true
                toFront()
            }
            // The animation starts only after the window is visible, inside the same event-thread
            // task.
            bar.start()
        }
    }

    /**
     * A null [fraction] leaves the bar where it is and shows a generic status.
     */
    fun progress(fraction: Float?, detail: String? = null) {
        SwingUtilities.invokeLater {
            // Out-of-range values are clamped, so 1.3 sets the target to 1.0 and -0.2 sets it to
            // 0.
            if (fraction != null) bar.target = fraction.coerceIn(0f, 1f)
            // For example, 0.456 gives 45.6, truncated to "45%"; a null fraction gives "Working…",
            // and a non-null detail replaces either text.
            val pct = fraction?.let { "${(it * 100).toInt().coerceIn(0, 100)}%" } ?: "Working…"
            status.text = detail ?: pct
        }
    }

    fun close() {
        SwingUtilities.invokeLater {
            // Stops the repaint timer before the frame is disposed.
            bar.stop()
            frame?.dispose()
            frame = null
        }
    }

    /**
     * Queries the installed families on every call and takes the first listed one present, with
     * SansSerif as the final choice.
     */
    private fun uiFont(style: Int, size: Float): Font {
        val installed = GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames
        val name = listOf("Segoe UI", "SF Pro Text", "Helvetica Neue", "SansSerif")
            .firstOrNull { it in installed } ?: "SansSerif"
        // Building at size 1 and deriving lets the float size, such as 13f, be used unrounded.
        return Font(name, style, 1).deriveFont(size)
    }

    private object Palette {
        val card = Color(22, 26, 33)
        val outline = Color(42, 49, 64)
        val text = Color(230, 233, 239)
        val dim = Color(154, 164, 178)
        val faint = Color(107, 117, 132)
        val accent = Color(61, 165, 244)
        val track = Color(36, 43, 56)
    }

    private class Card : JPanel() {
        init { isOpaque = false }
        override fun paintComponent(g: Graphics) {
            val g2 = g as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // Corner arc of 22 pixels; the outline is inset by half a pixel and one pixel smaller
            // so its one-pixel stroke stays inside the panel bounds.
            val arc = 22.0
            g2.color = Palette.card
            g2.fill(RoundRectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble(), arc, arc))
            g2.color = Palette.outline
            g2.draw(RoundRectangle2D.Double(0.5, 0.5, width - 1.0, height - 1.0, arc, arc))
        }
    }

    /**
     * Eases toward [target] on each timer tick instead of jumping to it.
     */
    private class SetupProgressBar : JPanel() {
        var target = 0f

        private var shown = 0f
        private var timer: Timer? = null

        init {
            preferredSize = Dimension(100, 8)
            isOpaque = false
            border = BorderFactory.createEmptyBorder()
        }

        fun start() {
            timer = Timer(16) {
                // Each 16 ms tick closes 12% of the remaining gap: from 0 toward 1 the fill goes
                // 0.12, then about 0.226, and after about 19 ticks is near 0.91; it approaches but
                // never exactly reaches the target.
                shown += (target - shown) * 0.12f
                repaint()
            }.apply { start() }
        }

        fun stop() { timer?.stop(); timer = null }

        override fun paintComponent(g: Graphics) {
            val g2 = g as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val h = height.toDouble()
            val w = width.toDouble()
            g2.color = Palette.track
            // An arc equal to the height gives the track fully rounded ends.
            g2.fill(RoundRectangle2D.Double(0.0, 0.0, w, h, h, h))
            g2.color = Palette.accent
            // Clamping here keeps the fill within the track whatever value the easing produced.
            g2.fill(RoundRectangle2D.Double(0.0, 0.0, w * shown.coerceIn(0f, 1f), h, h, h))
        }
    }

}

/**
 * Any Throwable, such as one from a headless environment, counts as unsupported, so the window
 * keeps its opaque default background.
 */
internal fun translucencySupported(): Boolean = try {
    GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)
} catch (e: Throwable) {
    false
}
