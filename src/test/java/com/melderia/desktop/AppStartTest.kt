/*
 * Drives the desktop app's wiring against a real AppContainer and real libmpv playback of the test
 * sample. The container lives in a fresh temp directory for each test. The tests cover file drops
 * built as AWT would deliver them, minimizing into the mini player, window shortcuts, ctrl-wheel
 * zoom, leaving classic mode, and the --version output. DesktopPip.open and DesktopPlayerInput are
 * global objects shared with the app, so cleanUp resets them after each test. Most checks wait on
 * the player's state flow or poll mpv properties with timeouts, because playback settles
 * asynchronously.
 */
package com.melderia.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.melderia.AppContainer
import com.melderia.local.FileLocalLibrary
import com.melderia.playback.PlaybackAction
import com.melderia.ui.mobile.DesktopPip
import com.melderia.ui.mobile.DesktopPlayerInput
import com.melderia.ui.mobile.PlayerInput
import com.melderia.ui.mobile.PlayerScreen
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** The app's parts as runApp joins them, on a real container playing the sample. */
class AppStartTest {
    /**
     * Resolves the sample from the test classpath; the !! fails the test at construction if the
     * resource is missing.
     */
    private val sample = File(javaClass.getResource("/sample.mkv")!!.toURI())
    private val dir = Files.createTempDirectory("melderia-app").toFile()
    /**
     * Settings are written into dir; the classic-mode test reads settings.properties from it.
     */
    private val container = AppContainer({}, dir)

    /**
     * Runs after every test: it closes the mpv core and clears the global mini-player and input
     * state, so one test's window state cannot leak into the next.
     */
    @AfterTest
    fun cleanUp() {
        container.core.close()
        DesktopPip.open = false
        DesktopPlayerInput.input = null
        dir.deleteRecursively()
    }

    /**
     * Copies the sample under a new name (into dir unless another folder is given) and returns the
     * copy. This lets one video act as several differently named files.
     */
    private fun copy(name: String, to: File = dir) = File(to, name).also { sample.copyTo(it) }

    /**
     * Suspends until mpv reports a loaded file; fails after 10 s.
     */
    private fun playing() = runBlocking { withTimeout(10_000) { container.player.state.first { it.fileLoaded } } }

    /**
     * Counts mpv tracks flagged external="yes", which is how added subtitle files show up. A
     * missing track-list/count gives 0.
     */
    private fun externalSubtitles() = (0 until (container.core.getProperty("track-list/count")?.toInt() ?: 0))
        .count { container.core.getProperty("track-list/$it/external") == "yes" }

    /** A drop of [files] as AWT hands it to the window. */
    private fun drop(files: List<File>): Boolean {
        // Offers only the Java file-list flavor and returns the given files for it, as a desktop
        // file drop does.
        val transferable = object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
            override fun getTransferData(flavor: DataFlavor) = files
        }
        // The subclass only swaps in the fake transferable; the drop location and actions are
        // irrelevant to fileDrop.
        val native = object : DropTargetDropEvent(DropTarget().dropTargetContext, java.awt.Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            override fun getTransferable() = transferable
        }
        // Picks the four-parameter constructor by reflection and passes the Copy action, the
        // native event, a 0 timestamp and null.
        val constructor = DragAndDropEvent::class.java.declaredConstructors.first { it.parameterCount == 4 }
        val event = constructor.newInstance(DragAndDropTransferAction.Copy, native, 0L, null) as DragAndDropEvent
        // The handler's Boolean result is what the tests assert: true means the drop was taken.
        return fileDrop(container) { false }.onDrop(event)
    }

    @Test
    fun droppedFolderPlaysItsVideosWithTheSubtitlesAsSidecars() {
        // The videos are copied b before a, so the a, b playlist order below comes from sorting,
        // not from creation order.
        val folder = File(dir, "season").apply { mkdir() }
        copy("b.mkv", folder); copy("a.mkv", folder)
        val subtitle = File(dir, "a.en.srt").apply { writeText("1\n00:00:00,000 --> 00:00:02,000\nHi\n") }
        // A folder, a loose subtitle and a text file are dropped together. Only the folder's
        // videos become entries, and the unrelated notes.txt does not make the drop fail.
        assertTrue(drop(listOf(folder, subtitle, File(dir, "notes.txt").apply { writeText("x") })))
        assertEquals(listOf("a", "b"), container.playlist.entries.value.map { it.title })
        assertTrue(container.playlist.playerShown.value)
        playing()
        // The first entry in sorted order, a.mkv, is the one that starts playing.
        assertEquals(FileLocalLibrary.uriOf(File(folder, "a.mkv").toPath()), container.playlist.nowPlaying.value?.uri)
        // The a.en.srt matches a.mkv by name, so it arrives as an external track once the file
        // plays.
        runBlocking { withTimeout(5_000) { while (externalSubtitles() == 0) kotlinx.coroutines.delay(50) } }

        // Subtitles alone go to what plays.
        assertTrue(drop(listOf(File(dir, "b.srt").apply { writeText("1\n00:00:00,000 --> 00:00:02,000\nB\n") })))
        // b.srt matches no playing file by name, yet it is still added, bringing external tracks
        // to 2.
        runBlocking { withTimeout(5_000) { while (externalSubtitles() < 2) kotlinx.coroutines.delay(50) } }
        // An empty drop is refused.
        assertFalse(drop(emptyList()))
    }

    @Test
    fun minimizingWhilePlayingOpensTheMiniPlayerAndRestoringClosesIt() = runBlocking {
        container.openFiles(listOf(copy("a.mkv")), false)
        playing()
        val fullscreen = Fullscreen(WindowState())
        val pipFromMinimize = mutableStateOf(false)
        val collector = MinimizeCollector(container, AtomicBoolean(), fullscreen, pipFromMinimize)
        // Gives the mini player a PlayerInput with no-op callbacks, as it would have in the
        // running app.
        DesktopPlayerInput.input = mutableStateOf(PlayerInput(null, {}, {}))
        // Switches the main window to the room, so the assertion at 203 shows that restoring
        // brings the player back.
        container.playlist.showRoom()
        var kept: MiniBounds? = null
        // The mini player's window as runApp shows it, on the UI thread.
        val scene = withContext(Dispatchers.Swing) { ImageComposeScene(100, 100) { if (DesktopPip.open) PipWindow(container, MiniBounds(40, 30, 320), null, { kept = it }, {}, {}) } }
        collector.emit(true)
        assertTrue(DesktopPip.open && pipFromMinimize.value)
        // One render while open, so the later render after closing disposes the window and reports
        // its 320-wide bounds.
        withContext(Dispatchers.Swing) { scene.render() }
        collector.emit(false)
        assertFalse(DesktopPip.open || pipFromMinimize.value)
        withContext(Dispatchers.Swing) { scene.render(); scene.close() }
        assertEquals(320, kept?.width, "restoring the window keeps the mini player's bounds")
        assertTrue(container.playlist.playerShown.value, "the player comes back, as it was showing")

        container.settingsStore.saveClassicMode(true)
        collector.emit(true)
        assertFalse(DesktopPip.open, "classic mode leaves minimizing alone")
        container.settingsStore.saveClassicMode(false)
        // Waits for mpv to confirm the pause before emitting, so the check sees a paused player
        // rather than a pending one.
        container.player.paused = true
        container.player.state.first { it.paused }
        collector.emit(true)
        assertFalse(DesktopPip.open, "a paused player stays where it is")
    }

    @Test
    fun mainWindowShortcutsActOnTheContainer() {
        val state = WindowState()
        val fullscreen = Fullscreen(state)
        val target = PlayerShortcutTarget(fullscreen, fullscreen, mutableStateOf(false), container)
        assertFalse(target.perform(PlaybackAction.SkipSegment), "no prompt without a file")
        container.openFiles(listOf(copy("a.mkv")), false)
        playing()
        target.isFullscreen = true
        assertEquals(WindowPlacement.Fullscreen, state.placement)
        assertTrue(target.perform(PlaybackAction.TogglePip))
        assertTrue(DesktopPip.open)
        assertFalse(target.isFullscreen, "the mini player leaves fullscreen")
        target.isFullscreen = true
        assertFalse(DesktopPip.open, "fullscreen closes the mini player")
        // The sample has a segment titled "Opening"; SkipSegment only succeeds while its prompt is
        // shown.
        runBlocking { withTimeout(5_000) { container.skips.prompt.first { it?.title == "Opening" } } }
        assertTrue(target.perform(PlaybackAction.SkipSegment))
        // Skipping is confirmed by the position reaching at least 2.0 s, the end of the skipped
        // segment.
        runBlocking { withTimeout(5_000) { container.player.state.first { it.position >= 2.0 } } }
        assertFalse(target.perform(PlaybackAction.ToggleMic), "no mic button without voice")
        assertTrue(target.perform(PlaybackAction.PlayPause))
    }

    @Test
    fun ctrlWheelZoomKeepsThePicturePointUnderThePointer() = runBlocking {
        container.openFiles(listOf(copy("a.mkv")), false)
        playing()
        // Pausing keeps the frame still while the zoom is measured.
        container.player.paused = true
        // As mainWindowSetup routes it.
        DesktopPlayerInput.zoomAt = { delta -> DesktopPlayerInput.pointerFraction!!.let { (fx, fy) -> container.playback.zoomAt(delta, fx, fy) } }
        // A tall view letterboxes the 16:9 picture; mpv tells where it draws it.
        val scene = ImageComposeScene(400, 400) { PlayerScreen(container) {} }
        scene.render()
        fun margin(side: String) = container.core.getProperty("osd-dimensions/$side")?.toDouble() ?: 0.0
        fun pictureY(y: Float) = (y - margin("mt")) / (400 - margin("mt") - margin("mb"))
        // osd-dimensions only gives a non-zero top margin once mpv has drawn into the view, so the
        // test waits for it.
        withTimeout(5_000) { while (margin("mt") <= 0) delay(20) }
        val pointer = Offset(300f, 120f)
        val before = pictureY(pointer.y)
        // The first event enters the view, the next moves over it.
        for (x in listOf(290f, pointer.x)) scene.sendPointerEvent(PointerEventType.Move, Offset(x, pointer.y))
        // Ctrl plus an upward scroll of -5 zooms in at the pointer.
        scene.sendPointerEvent(PointerEventType.Scroll, pointer, Offset(0f, -5f), keyboardModifiers = PointerKeyboardModifiers(isCtrlPressed = true))
        withTimeout(5_000) { while (margin("mt") >= 87) delay(20) }
        assertEquals(before, pictureY(pointer.y), 0.005)
        scene.close()
    }

    @Test
    fun leavingClassicModeBringsThePlayerBackToTheMainWindow() = runBlocking {
        container.settingsStore.saveClassicMode(true)
        classicModeOff(container)
        assertFalse(container.settings.value.classicMode)
        assertFalse(container.playlist.playerShown.value, "nothing loaded, the room stays")
        container.openFiles(listOf(copy("a.mkv")), false)
        playing()
        container.playlist.showRoom()
        classicModeOff(container)
        assertTrue(container.playlist.playerShown.value)
        assertEquals("classicMode=false", File(dir, "settings.properties").readLines().first { it.startsWith("classicMode=") })
    }

    @Test
    fun versionNamesTheAppAndLibmpv() {
        val out = java.io.ByteArrayOutputStream()
        val saved = System.out
        System.setOut(java.io.PrintStream(out, true))
        try {
            main(arrayOf("--version"))
        } finally {
            System.setOut(saved)
        }
        assertTrue(Regex("""MeldeRia dev, libmpv mpv \d+\.\d+.*""").matches(out.toString().trim()), out.toString())
    }
}
