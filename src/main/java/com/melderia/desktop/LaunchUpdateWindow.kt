package com.melderia.desktop

import com.melderia.update.Update
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.RenderingHints
import java.awt.event.ActionListener
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.AbstractMultiResolutionImage
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.border.EmptyBorder
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

/**
 * Updater window shown at launch while an update is downloaded.
 *
 * A borderless JFrame that paints its own card — rounded corners, logo, accent progress bar — and
 * carries the app logo as its window icon.
 */
internal class LaunchUpdateWindow : LaunchUpdateUi {

    private var frame: javax.swing.JFrame? = null
    private val bar = ProgressBar()
    private val status = JLabel(" ")
    private var version = ""

    /** The underlying frame, or null before it is shown. */
    internal val window: javax.swing.JFrame? get() = frame

    override fun show(update: Update, skip: () -> Unit) {
        // All Swing work runs on the EDT, so show, progress and close can be called from any
        // thread.
        SwingUtilities.invokeLater {
            // Kept so progress updates can rebuild the status line.
            version = update.version

            val title = JLabel("Updating MeldeRia").apply {
                foreground = Palette.text
                font = uiFont(Font.BOLD, 16f)
            }
            status.foreground = Palette.dim
            status.font = uiFont(Font.PLAIN, 13f)
            status.text = statusText(update.version, null)

            val skipButton = FlatButton("Skip for now", skip)

            val hint = JLabel("MeldeRia opens again when it's done").apply {
                foreground = Palette.faint
                font = uiFont(Font.PLAIN, 12f)
            }

            val text = JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(title)
                add(Box.createVerticalStrut(4))
                add(status)
            }

            val header = JPanel(BorderLayout(16, 0)).apply {
                isOpaque = false
                add(LogoIcon(52), BorderLayout.WEST)
                add(text, BorderLayout.CENTER)
            }
            val footer = JPanel(BorderLayout()).apply {
                isOpaque = false
                add(hint, BorderLayout.WEST)
                add(skipButton, BorderLayout.EAST)
            }

            val card = Card().apply {
                layout = BorderLayout(0, 18)
                border = EmptyBorder(22, 24, 18, 22)
                add(header, BorderLayout.NORTH)
                add(bar, BorderLayout.CENTER)
                add(footer, BorderLayout.SOUTH)
            }

            val frame = javax.swing.JFrame("MeldeRia").apply {
                isUndecorated = true
                // Real alpha so the card's rounded corners are transparent; without per-pixel
                // translucency the window keeps a solid background.
                if (translucencySupported()) background = Color(0, 0, 0, 0)
                // Closing the window only calls skip and leaves the frame open. It is disposed in
                // close().
                defaultCloseOperation = javax.swing.JFrame.DO_NOTHING_ON_CLOSE
                addWindowListener(object : WindowAdapter() {
                    override fun windowClosing(e: WindowEvent) = skip()
                })
                // The app's own logo in every size from WINDOW_ICON_SIZES.
                iconImages = windowIcons()
                contentPane = card
                rootPane.registerKeyboardAction(
                    ActionListener { skip() },
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW,
                )
                // No default button, so Enter doesn't trigger Skip.
                rootPane.defaultButton = null
            }
            // Drag the card anywhere to move it — there's no title bar.
            val drag = object : MouseAdapter() {
                private var from: java.awt.Point? = null
                override fun mousePressed(e: MouseEvent) {
                    from = e.point
                }
                override fun mouseDragged(e: MouseEvent) {
                    // A drag with no press recorded is ignored. e.point is relative to the card,
                    // so the frame moves by exactly the pointer's travel.
                    val start = from ?: return
                    frame.setLocation(frame.x + e.x - start.x, frame.y + e.y - start.y)
                }
            }
            card.addMouseListener(drag)
            card.addMouseMotionListener(drag)

            frame.isResizable = false
            frame.pack()
            // Keep a minimum width of 440px.
            frame.setSize(maxOf(frame.width, 440), frame.height)
            frame.setLocationRelativeTo(null)
            frame.isVisible = true
            frame.toFront()

            // show and close both queue onto the EDT, so a close issued after show still finds
            // this frame set.
            this.frame = frame
            bar.start()
        }
    }

    override fun progress(fraction: Float?) {
        SwingUtilities.invokeLater {
            // A null fraction leaves the bar's target as it was and only refreshes the text.
            // Values outside 0..1 are clamped.
            if (fraction != null) bar.target = fraction.coerceIn(0f, 1f)
            status.text = statusText(version, fraction)
        }
    }

    override fun close() {
        SwingUtilities.invokeLater {
            // Stopping the timer ends the 16ms repaints on a window that is going away.
            bar.stop()
            frame?.dispose()
        }
    }

    companion object {
        /** The bundled logo, decoded once on first use; null if it is missing or can't be decoded. */
        private val masterLogo: BufferedImage? by lazy {
            // A missing or unreadable resource yields null, and every size then comes from the
            // painted fallback.
            runCatching {
                LaunchUpdateWindow::class.java.getResourceAsStream("/icon.png")?.use(ImageIO::read)
            }.getOrNull()
        }
        private val logoCache = ConcurrentHashMap<Int, BufferedImage>()

        /**
         * The sizes handed to `Window.setIconImages`; the window system picks the closest one for
         * each place it shows the icon.
         */
        val WINDOW_ICON_SIZES = listOf(16, 20, 24, 32, 40, 48, 64, 96, 128, 256)

        /** "Version <v> · <n>%" — before the first byte arrives it's honest about having no number. */
        fun statusText(version: String, fraction: Float?): String {
            val f = fraction ?: 0f
            // A zero or negative fraction reads as not started. Otherwise the percentage is
            // truncated: 0.456 shows "45%", and 1.2 shows "100%".
            val progress = if (f <= 0f) "Starting the download" else "${(f * 100).toInt().coerceIn(0, 100)}%"
            return "Version $version · $progress"
        }

        /** The window's whole icon set — one image per [WINDOW_ICON_SIZES] entry. */
        fun windowIcons(): List<BufferedImage> = WINDOW_ICON_SIZES.map { logoImage(it) }

        /**
         * The logo at exactly [size] pixels, scaled from the bundled logo, or painted with Java2D
         * when it is unavailable. Cached by size.
         */
        fun logoImage(size: Int): BufferedImage {
            // A BufferedImage can't be 0 pixels wide, so sizes below 1 are clamped before they
            // become the cache key.
            val target = size.coerceAtLeast(1)
            // Each size is rendered once. The concurrent map lets callers on different threads
            // share one cache.
            return logoCache.computeIfAbsent(target) {
                val master = masterLogo
                if (master != null) scaleHighQuality(master, it) else fallbackLogoImage(it)
            }
        }

        /**
         * [source] scaled to [targetSize]×[targetSize], first halved in steps while it is more than
         * twice the target, then resampled bicubically to the exact size.
         */
        internal fun scaleHighQuality(source: BufferedImage, targetSize: Int): BufferedImage {
            val target = targetSize.coerceAtLeast(1)
            var current: BufferedImage = source
            var w = source.width
            var h = source.height
            // Only an exact-size ARGB source comes back as is. In that case the cache holds the
            // master image itself rather than a copy.
            if (w == target && h == target && source.type == BufferedImage.TYPE_INT_ARGB) {
                return source
            }
            // Halving while a side exceeds twice the target, a 1024px source for 32px goes 512,
            // 256, 128, 64. It stops at 64, which is not more than 64, and the last draw then
            // takes it to 32.
            while (w > target * 2 || h > target * 2) {
                // maxOf keeps either side from dropping below the target when the source isn't
                // square.
                w = maxOf(target, w / 2)
                h = maxOf(target, h / 2)
                val step = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
                val g = step.createGraphics()
                try {
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g.drawImage(current, 0, 0, w, h, null)
                } finally {
                    g.dispose()
                }
                current = step
            }
            val out = BufferedImage(target, target, BufferedImage.TYPE_INT_ARGB)
            val g = out.createGraphics()
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g.drawImage(current, 0, 0, target, target, null)
            } finally {
                g.dispose()
            }
            return out
        }

        /**
         * The logo as one multi-resolution image: [logoImage] at [baseSize] as the base, larger
         * renders as variants, and any requested size rendered on demand (capped at 1024px).
         */
        fun multiResLogo(baseSize: Int = 52): Image = object : AbstractMultiResolutionImage() {
            private val base = logoImage(baseSize)
            override fun getBaseImage(): Image = base
            override fun getResolutionVariant(destImageWidth: Double, destImageHeight: Double): Image {
                // The larger destination side is used, never below baseSize, and capped at 1024.
                // With baseSize 52, a 26x26 request still gets the 52px image.
                val targetPx = maxOf(destImageWidth.roundToInt(), destImageHeight.roundToInt(), baseSize)
                    .coerceIn(1, 1024)
                return logoImage(targetPx)
            }
            override fun getResolutionVariants(): List<Image> = listOf(
                baseSize,
                (baseSize * 1.25).roundToInt(),
                (baseSize * 1.5).roundToInt(),
                baseSize * 2,
                baseSize * 3,
                256,
            ).distinct().sorted().map { logoImage(it) }
        }

        /** The logo as a component that draws a bitmap rendered at its device pixel size. */
        fun logoComponent(size: Int = 52): javax.swing.JComponent = LogoIcon(size)

        /** Painted logo for when the asset can't be decoded: drawn at 4x (at least 256px), then scaled down. */
        private fun fallbackLogoImage(size: Int): BufferedImage {
            // Painting at 4x and at least 256px gives the downscale room to smooth edges. Size 16
            // paints at 256, and size 100 paints at 400.
            val master = maxOf(size * 4, 256)
            val image = BufferedImage(master, master, BufferedImage.TYPE_INT_ARGB)
            val g = image.createGraphics()
            try {
                paintLogo(g, master)
            } finally {
                g.dispose()
            }
            return scaleHighQuality(image, size)
        }

        /** Paints the logo mark on a canvas of the given size; facet points are in 1024-unit space. */
        private fun paintLogo(g: Graphics2D, size: Int) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // This maps the 1024-unit facet coordinates onto the canvas. The corner diameter is
            // 230/512, about 45% of the side.
            val s = size / 1024.0
            g.color = Palette.logoBackground
            val corner = size * 230.0 / 512.0
            g.fill(RoundRectangle2D.Double(0.0, 0.0, size.toDouble(), size.toDouble(), corner, corner))
            g.color = Color(0x02, 0x84, 0xC7) // #0284c7
            g.fill(paintLogoFacet(s, 460.0, 512.0, 903.0, 512.0, 263.0, 906.0))
            g.color = Color(0x0E, 0xA5, 0xE9) // #0ea5e9
            g.fill(paintLogoFacet(s, 263.0, 118.0, 460.0, 512.0, 263.0, 906.0))
            g.color = Color(0x67, 0xE8, 0xF9) // #67e8f9
            g.fill(paintLogoFacet(s, 263.0, 118.0, 903.0, 512.0, 460.0, 512.0))
        }

        /** True alpha needs a graphics device with per-pixel translucency. */
        private fun translucencySupported(): Boolean = runCatching {
            // Any failure, for example with no display, counts as unsupported and the window keeps
            // a solid background.
            GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)
        }.getOrDefault(false)

        /** Best available UI face per OS, falling back to SansSerif. */
        private fun uiFont(style: Int, size: Float): Font {
            val families = listOf("Segoe UI", "SF Pro Text", "Helvetica Neue", "Cantarell", "Ubuntu")
            val installed = GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames
            // The first installed family in list order wins.
            val family = families.firstOrNull { it in installed } ?: Font.SANS_SERIF
            // The Font constructor takes an int size, so the float size is applied by deriveFont.
            return Font(family, style, 1).deriveFont(size)
        }

        private fun smooth(g: Graphics): Graphics2D = (g as Graphics2D).apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        }

        /** One triangular facet of the logo, its three points scaled by [s]. */
        private fun paintLogoFacet(s: Double, vararg points: Double): Path2D.Double {
            val p = Path2D.Double()
            p.moveTo(points[0] * s, points[1] * s)
            p.lineTo(points[2] * s, points[3] * s)
            p.lineTo(points[4] * s, points[5] * s)
            p.closePath()
            return p
        }
    }

    /** The card's fixed dark palette, independent of the Look&Feel. */
    private object Palette {
        val card = Color(22, 26, 33)
        val outline = Color(42, 49, 64)
        val text = Color(230, 233, 239)
        val dim = Color(154, 164, 178)
        val faint = Color(107, 117, 132)

        /** Accent used for the progress fill. */
        val accent = Color(61, 165, 244)
        val track = Color(36, 43, 56)
        val logoBackground = Color(14, 17, 22)
        val buttonHover = Color(36, 43, 56)
    }

    private class Card : JPanel() {
        init {
            isOpaque = false
        }

        override fun paintComponent(g: Graphics) {
            // Painting goes to a copy so its hints don't leak into the caller's Graphics, and the
            // copy is disposed here.
            val g2 = smooth(g.create())
            try {
                val arc = 22.0
                g2.color = Palette.card
                g2.fill(RoundRectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble(), arc, arc))
                g2.color = Palette.outline
                // Inset by half a pixel with one pixel less in size, the 1px outline falls on
                // pixel centres inside the component instead of being cut at the right and bottom
                // edges.
                g2.draw(RoundRectangle2D.Double(0.5, 0.5, width - 1.0, height - 1.0, arc, arc))
            } finally {
                g2.dispose()
            }
        }
    }

    class LogoIcon(private val size: Int) : javax.swing.JComponent() {
        init {
            val d = Dimension(size, size)
            preferredSize = d
            minimumSize = d
            maximumSize = d
            isOpaque = false
        }

        override fun paintComponent(g: Graphics) {
            val g2 = g.create() as Graphics2D
            try {
                // Before layout the width and height are 0, so the declared size is used instead.
                val w = if (width > 0) width else size
                val h = if (height > 0) height else size
                // The transform's scale is the device scale; render the logo at that many pixels.
                val sx = g2.transform.scaleX.absoluteValue.takeIf { it.isFinite() && it > 0 } ?: 1.0
                val sy = g2.transform.scaleY.absoluteValue.takeIf { it.isFinite() && it > 0 } ?: 1.0
                // The 1024 cap bounds the size of any image rendered into the cache.
                val px = maxOf((w * sx).roundToInt(), (h * sy).roundToInt(), 1).coerceAtMost(1024)
                val master = logoImage(px)
                // The image already matches the device size, so a nearest-neighbour blit copies it as is.
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF)
                g2.drawImage(master, 0, 0, w, h, null)
            } finally {
                g2.dispose()
            }
        }
    }

    /**
     * Determinate bar with a smoothed fill, and an indeterminate sweep before the first progress
     * arrives.
     */
    private class ProgressBar : javax.swing.JComponent() {
        @Volatile var target = 0f
        private var shown = 0f
        private var sweep = 0f
        private val timer = Timer(16) {
            // Exponential ease toward the target.
            shown += (target - shown) * 0.18f
            // The sweep wraps at 1.4, so the segment's left edge x = (sweep - 0.4) * w runs from
            // -0.4w to 1.0w. With a segment 0.28w wide, it starts fully off the left end (right
            // edge at -0.12w) and ends fully off the right end before wrapping.
            sweep = (sweep + 0.012f) % 1.4f
            repaint()
        }

        init {
            preferredSize = Dimension(380, 8)
        }

        fun start() = timer.start()
        fun stop() = timer.stop()

        override fun paintComponent(g: Graphics) {
            val g2 = smooth(g.create())
            try {
                val h = height.toDouble()
                val w = width.toDouble()
                g2.color = Palette.track
                g2.fill(RoundRectangle2D.Double(0.0, 0.0, w, h, h, h))

                g2.color = Palette.accent
                // This tests the raw target, not the eased value, so the sweep switches off on the
                // first positive progress while the fill grows in from zero.
                if (target <= 0f) {
                    // Indeterminate: a short bright segment sweeping right, spilling off the ends.
                    val segment = w * 0.28
                    val x = (sweep - 0.4) * w
                    val clip = g2.clip
                    // Intersecting with the track shape trims the part of the segment that spills
                    // off either end to the rounded track. The caller's clip is put back
                    // afterwards.
                    g2.clip(RoundRectangle2D.Double(0.0, 0.0, w, h, h, h))
                    g2.fill(RoundRectangle2D.Double(x, 0.0, segment, h, h, h))
                    g2.clip = clip
                } else {
                    // The fill is never narrower than the bar's height, which keeps both round
                    // caps whole. At w=380, h=8 and shown=0.01, 3.8 becomes 8.
                    g2.fill(RoundRectangle2D.Double(0.0, 0.0, (w * shown).coerceAtLeast(h), h, h, h))
                }
            } finally {
                g2.dispose()
            }
        }
    }

    /** Quiet text button with a rounded fill on hover or press. */
    private class FlatButton(label: String, onClick: () -> Unit) : javax.swing.JButton(label) {
        private var hover = false

        init {
            isContentAreaFilled = false
            isBorderPainted = false
            isFocusPainted = false
            isOpaque = false
            foreground = Palette.text
            font = uiFont(Font.PLAIN, 13f)
            border = EmptyBorder(7, 14, 7, 14)
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
            addActionListener { onClick() }
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseEntered(e: java.awt.event.MouseEvent) { hover = true; repaint() }
                override fun mouseExited(e: java.awt.event.MouseEvent) { hover = false; repaint() }
            })
        }

        override fun paintComponent(g: Graphics) {
            val g2 = smooth(g.create())
            try {
                // While pressed, the fill shows even if the pointer has left the button.
                if (hover || model.isPressed) {
                    g2.color = Palette.buttonHover
                    g2.fill(RoundRectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble(), 12.0, 12.0))
                }
            } finally {
                g2.dispose()
            }
            // The label is painted after the hover fill so the text lands on top. Content-area
            // filling is off, so the UI doesn't paint over the fill.
            super.paintComponent(g)
        }
    }
}
