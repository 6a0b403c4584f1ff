/*
 * Builds and drives a borderless Swing window for installing or uninstalling. showInstall or
 * showUninstall sets the close callback and builds a form. The primary button then hides the form,
 * starts the progress bar and hands the work to the caller. The caller reports back through
 * progress, then failed or succeeded, and finally close. Each public call queues its work on the
 * Swing event thread, so callers can use any thread and the steps run in call order. The shared
 * working flag blocks closing and repeat clicks until failed or succeeded clears it.
 */
package com.melderia.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.RenderingHints
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import java.io.File
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.border.EmptyBorder

/**
 * The setup window: a dark card that carries a form while it asks questions and an
 * animated progress bar while it works.
 */
class WindowsSetupWindow {

    /**
     * Set only by open and cleared by close; the file chooser and showWork both accept a null
     * frame.
     */
    private var frame: JFrame? = null
    /**
     * One label serves every state: open shows the subtitle in it, the install button writes its
     * validation message there, and progress, failed and succeeded replace its text. Starting with
     * a space rather than empty text gives it a line of height before any text arrives.
     */
    private val status = JLabel(" ")
    private val bar = Progress()
    /**
     * True from a primary click until failed or succeeded runs; while true, the primary buttons
     * return early and neither Close nor Escape calls closeAction.
     */
    private var working = false

    /** Where a close request goes. */
    private var closeAction: () -> Unit = {}

    // -- public states -----------------------------------------------------------------------

    fun showInstall(
        version: String,
        initial: SetupChoices,
        upgrading: Boolean,
        onInstall: (SetupChoices) -> Unit,
        onClose: () -> Unit,
    ) {
        // Assigned at once on the caller's thread, while the form itself is built later on the
        // event thread.
        closeAction = onClose
        SwingUtilities.invokeLater {
            val location = JTextField(initial.directory.path).styledField()
            val desktop = tick("Desktop shortcut", initial.desktopShortcut)
            val startMenu = tick("Start menu shortcut", initial.startMenuShortcut)
            val videos = tick("Open video files with MeldeRia", initial.videoFiles)
            val launch = tick("Launch MeldeRia when finished", initial.launchWhenFinished)

            val browse = quietButton("Change") {
                // Opens the chooser at the typed path if it is a folder, otherwise at its parent,
                // so C:\Apps\MeldeRia\notes.txt opens in C:\Apps\MeldeRia.
                val chooser = JFileChooser(File(location.text).let { if (it.isDirectory) it else it.parentFile })
                chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                chooser.dialogTitle = "Install location"
                if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    // A cancelled dialog leaves the typed text as it was.
                    location.text = chooser.selectedFile.path
                }
            }

            // lateinit because the click handler must disable the very button it belongs to, which
            // does not exist until accentButton returns.
            lateinit var install: JButton
            val body = JPanel().stacked {
                add(captioned("Install location"))
                add(Box.createVerticalStrut(6))
                add(JPanel(BorderLayout(8, 0)).apply {
                    isOpaque = false
                    add(location, BorderLayout.CENTER)
                    add(browse, BorderLayout.EAST)
                })
                add(Box.createVerticalStrut(12))
                add(desktop); add(Box.createVerticalStrut(4))
                add(startMenu); add(Box.createVerticalStrut(4))
                add(videos); add(Box.createVerticalStrut(4))
                add(launch)
            }

            install = accentButton("Install") {
                // Drops a repeat click that arrives before the button is disabled.
                if (working) return@accentButton
                val dir = location.text.trim()
                // Only blank or whitespace-only text is rejected here; the form stays and working
                // stays false, so the user can correct it.
                if (dir.isEmpty()) {
                    status.text = "Choose a folder"
                    return@accentButton
                }
                // The order matters: block closing, disable the button and switch to the progress
                // bar before onInstall runs on the event thread.
                working = true
                install.isEnabled = false
                showWork(body)
                onInstall(
                    SetupChoices(
                        directory = File(dir),
                        desktopShortcut = desktop.isSelected,
                        startMenuShortcut = startMenu.isSelected,
                        videoFiles = videos.isSelected,
                        launchWhenFinished = launch.isSelected,
                    )
                )
            }

            open(
                title = "Install MeldeRia",
                subtitle = buildString {
                    append("Version $version")
                    // An upgrade also says that the choices below are read from the installed copy.
                    if (upgrading) append(" · updates the installed copy; these choices match it")
                },
                body = body,
                primary = install,
                closeLabel = "Close",
            )
        }
    }

    fun showUninstall(onUninstall: () -> Unit, onClose: () -> Unit) {
        closeAction = onClose
        SwingUtilities.invokeLater {
            // The uninstall form has no inputs; its body is this single note, which showWork hides
            // like the install form.
            val details = JLabel("Settings in AppData are kept.").apply {
                foreground = Palette.dim
                font = uiFont(Font.PLAIN, 13f)
                alignmentX = Component.LEFT_ALIGNMENT
            }

            val body = JPanel().stacked {
                add(details)
            }

            lateinit var uninstall: JButton
            uninstall = accentButton("Uninstall") {
                // Same guard and order as the install button: block, disable, show progress, then
                // run the callback.
                if (working) return@accentButton
                working = true
                uninstall.isEnabled = false
                showWork(body)
                onUninstall()
            }

            open(
                title = "Uninstall MeldeRia",
                subtitle = "Version $APP_VERSION",
                body = body,
                primary = uninstall,
                closeLabel = "Close",
            )
        }
    }

    fun progress(fraction: Float, detail: String) {
        SwingUtilities.invokeLater {
            // Clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0; the bar eases toward this
            // value rather than jumping.
            bar.target = fraction.coerceIn(0f, 1f)
            status.text = detail
        }
    }

    fun failed(message: String, onClose: () -> Unit) {
        SwingUtilities.invokeLater {
            // Clearing working lets Close and Escape act again, and they now call this onClose
            // instead of the one given when the window opened.
            working = false
            closeAction = onClose
            status.text = message
            bar.target = 1f
        }
    }

    fun succeeded(message: String, onClose: () -> Unit) {
        SwingUtilities.invokeLater {
            // Same steps as failed: reopen closing, switch the close target, show the message and
            // run the bar to full.
            working = false
            closeAction = onClose
            status.text = message
            bar.target = 1f
        }
    }

    fun close() {
        SwingUtilities.invokeLater {
            // Stops the animation timer before disposing the frame; calling close twice is
            // harmless because frame is then null.
            bar.stop()
            frame?.dispose()
            frame = null
        }
    }

    // -- window construction ------------------------------------------------------------------

    /** Swaps the form for the progress bar in place. */
    private fun showWork(body: JComponent) {
        // The bar sits below the body in the same center panel, so hiding one and showing the
        // other swaps them in place.
        body.isVisible = false
        bar.isVisible = true
        status.text = "Starting…"
        bar.start()
        // Clears any default button so Enter triggers nothing while work runs.
        frame?.rootPane?.defaultButton = null
    }

    private fun open(title: String, subtitle: String, body: JComponent, primary: JButton, closeLabel: String) {
        // Restyles the shared status label and shows the subtitle in it until showWork replaces
        // the text.
        status.foreground = Palette.dim
        status.font = uiFont(Font.PLAIN, 13f)
        status.text = subtitle

        val heading = JLabel(title).apply {
            foreground = Palette.text
            font = uiFont(Font.BOLD, 16f)
        }

        val header = JPanel(BorderLayout(16, 0)).apply {
            isOpaque = false
            add(LaunchUpdateWindow.logoComponent(52), BorderLayout.WEST)
            add(JPanel().stacked {
                add(heading)
                add(Box.createVerticalStrut(4))
                add(status)
            }, BorderLayout.CENTER)
        }

        // Hidden until showWork reveals it in place of the body.
        bar.isVisible = false
        val center = JPanel().stacked {
            add(body)
            add(bar)
        }

        // Reads closeAction when clicked rather than when built, so later calls to failed or
        // succeeded change where Close goes.
        val close = quietButton(closeLabel) { if (!working) closeAction() }
        val buttonRow = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(close, BorderLayout.WEST)
            add(primary, BorderLayout.EAST)
        }

        val content = Card().apply {
            layout = BorderLayout(0, 16)
            border = EmptyBorder(22, 24, 18, 22)
            add(header, BorderLayout.NORTH)
            add(center, BorderLayout.CENTER)
            add(buttonRow, BorderLayout.SOUTH)
        }

        val window = JFrame("MeldeRia").apply {
            isUndecorated = true
            // A transparent frame lets the Card's rounded corners show through; without per-pixel
            // translucency the window keeps square corners.
            if (roundedWindow()) background = Color(0, 0, 0, 0)
            // Clicks on the window's own close control are ignored; only Close, Escape or close()
            // shut the window.
            defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
            iconImages = LaunchUpdateWindow.windowIcons()
            contentPane = content
            // Escape closes the window unless work is running.
            rootPane.registerKeyboardAction(
                { if (!working) closeAction() },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW,
            )

            // The window is undecorated, so dragging the card moves it.
            val drag = object : MouseAdapter() {
                // Press point in content coordinates, null until the first press.
                private var from: Point? = null
                override fun mousePressed(e: MouseEvent) { from = e.point }
                override fun mouseDragged(e: MouseEvent) {
                    val start = from ?: return
                    // Moves the window by the cursor's offset from the press point. Pressed at
                    // (100, 50) and dragged to (130, 45), it moves 30 right and 5 up; the content
                    // moves with the window, so the press point stays under the cursor.
                    setLocation(location.x + e.x - start.x, location.y + e.y - start.y)
                }
            }
            content.addMouseListener(drag)
            content.addMouseMotionListener(drag)

            isResizable = false
            pack()
            // Keeps the packed height but widens to at least 480, so a packed width of 430 becomes
            // 480.
            size = Dimension(maxOf(width, 480), height)
            setLocationRelativeTo(null)
            isVisible = true
            toFront()
        }
        frame = window
    }

    // -- pieces ------------------------------------------------------------------------------

    /** Eases toward the target value instead of snapping to it. */
    private class Progress : JPanel() {
        /**
         * Written by progress, failed and succeeded and read on every timer tick.
         */
        @Volatile var target = 0f
        /**
         * The fraction actually painted; it only ever moves toward target.
         */
        private var shown = 0f
        private var timer: Timer? = null

        init {
            isVisible = false
            isOpaque = false
            preferredSize = Dimension(420, 8)
            // Fixed 8 px height with unlimited width, so the vertical BoxLayout stretches the bar
            // across but never taller.
            maximumSize = Dimension(Int.MAX_VALUE, 8)
            alignmentX = Component.LEFT_ALIGNMENT
        }

        fun start() {
            // A second start does nothing while a timer already exists.
            if (timer == null) {
                timer = Timer(16) {
                    // Every 16 ms, shown closes 18% of the remaining gap. Going from 0 toward 1 it
                    // reads 0.18, then 0.328, and after ten ticks about 0.863; it never quite
                    // reaches target, so the timer keeps repainting until stop.
                    shown += (target - shown) * 0.18f
                    repaint()
                }.also { it.start() }
            }
        }

        /**
         * Clears the timer so a later start can create a new one.
         */
        fun stop() { timer?.stop(); timer = null }

        override fun paintComponent(g: Graphics) {
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                val h = height.toDouble()
                val w = width.toDouble()
                g2.color = Palette.track
                // The arc equals the height, so both ends of the track and the fill are round
                // caps.
                g2.fill(RoundRectangle2D.Double(0.0, 0.0, w, h, h, h))
                g2.color = Palette.accent
                // The fill width scales with shown, clamped again in case it falls outside 0..1.
                g2.fill(RoundRectangle2D.Double(0.0, 0.0, w * shown.coerceIn(0f, 1f), h, h, h))
            } finally {
                g2.dispose()
            }
        }
    }

    /**
     * Checkbox that is transparent so the card shows through, and uses the hand cursor.
     */
    private fun tick(label: String, selected: Boolean) = JCheckBox(label, selected).apply {
        isOpaque = false
        foreground = Palette.text
        font = uiFont(Font.PLAIN, 13f)
        alignmentX = Component.LEFT_ALIGNMENT
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }

    private fun captioned(text: String) = JLabel(text).apply {
        foreground = Palette.dim
        font = uiFont(Font.PLAIN, 12f)
        alignmentX = Component.LEFT_ALIGNMENT
    }

    /**
     * Dark text field with an outline and 6 by 8 px inner padding, left-aligned for the stacked
     * layouts.
     */
    private fun JTextField.styledField(): JTextField = apply {
        font = uiFont(Font.PLAIN, 13f)
        foreground = Palette.text
        background = Palette.track
        caretColor = Palette.accent
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Palette.outline),
            EmptyBorder(6, 8, 6, 8),
        )
        alignmentX = Component.LEFT_ALIGNMENT
    }

    /**
     * Text-only button: no fill, border or focus ring, just padded text.
     */
    private fun quietButton(text: String, onClick: () -> Unit) = JButton(text).apply {
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isOpaque = false
        foreground = Palette.text
        font = uiFont(Font.PLAIN, 13f)
        border = EmptyBorder(8, 14, 8, 14)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addActionListener { onClick() }
    }

    /** A filled, rounded button; clicks are ignored while it is disabled. */
    private fun accentButton(text: String, onClick: () -> Unit): JButton {
        return object : JButton(text) {
            init {
                isContentAreaFilled = false
                isBorderPainted = false
                isFocusPainted = false
                isOpaque = false
                foreground = Color.WHITE
                font = uiFont(Font.BOLD, 13f)
                border = EmptyBorder(8, 18, 8, 18)
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                // Ignores action events while disabled, on top of the guards inside the callers'
                // handlers.
                addActionListener { if (isEnabled) onClick() }
            }

            override fun paintComponent(g: Graphics) {
                (g.create() as Graphics2D).run {
                    try {
                        setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                        // Turns grey once disabled, which is how the primary button shows that
                        // work has started.
                        color = if (isEnabled) Palette.accent else Palette.outline
                        fill(RoundRectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble(), 12.0, 12.0))
                    } finally {
                        dispose()
                    }
                }
                // The content area fill is off, so super paints only the label text over the
                // rounded background drawn above.
                super.paintComponent(g)
            }
        }
    }

    /**
     * Makes the panel transparent and lays children top to bottom; build runs after the layout is
     * set, so each add joins the vertical stack.
     */
    private inline fun JPanel.stacked(build: JPanel.() -> Unit): JPanel =
        apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            build()
        }

    /**
     * The window's visible surface: a rounded dark fill with a one-pixel outline.
     */
    private class Card : JPanel() {
        init { isOpaque = false }
        override fun paintComponent(g: Graphics) {
            (g.create() as Graphics2D).run {
                try {
                    setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    val arc = 22.0
                    color = Palette.card
                    fill(RoundRectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble(), arc, arc))
                    color = Palette.outline
                    // Inset by half a pixel and one pixel smaller, so the stroke lands on whole
                    // pixels inside the edge.
                    draw(RoundRectangle2D.Double(0.5, 0.5, width - 1.0, height - 1.0, arc, arc))
                } finally {
                    dispose()
                }
            }
        }
    }

    /**
     * Colours shared by every painted and styled piece of the window.
     */
    private object Palette {
        val outline = Color(42, 49, 64)
        val text = Color(0xE6, 0xE9, 0xEF)
        val dim = Color(0x9A, 0xA4, 0xB2)
        val accent = Color(0x3D, 0xA5, 0xF4)
        val track = Color(36, 43, 56)
        val card = Color(22, 26, 33)
    }

    /** Whether the screen supports per-pixel translucency, so the card's corners can be rounded. */
    private fun roundedWindow(): Boolean = runCatching {
        // Any exception from the query counts as unsupported, so the window falls back to square
        // corners.
        GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
            .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)
    }.getOrDefault(false)

    /** The first installed family of a preferred list, falling back to SansSerif. */
    private fun uiFont(style: Int, size: Float): Font {
        // Looks up the installed font families for each candidate on every call; SansSerif is the
        // last candidate and also the fallback.
        val family = listOf("Segoe UI", "SF Pro Text", "Helvetica Neue", "SansSerif").firstOrNull {
            it in GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames
        } ?: "SansSerif"
        // Created at size 1 and then derived, because the Font constructor takes an integer size
        // while callers pass fractional sizes such as 13f.
        return Font(family, style, 1).deriveFont(size)
    }
}
