package com.melderia.desktop

import androidx.compose.runtime.mutableStateOf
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
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import java.nio.file.Files
import kotlin.jvm.internal.Ref
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The app's parts as runApp joins them, on a real container playing the sample. */
class AppStartTest {
    private val sample = File(javaClass.getResource("/sample.mkv")!!.toURI())
    private val dir = Files.createTempDirectory("melderia-app").toFile()
    private val container = AppContainer({}, dir)

    @AfterTest
    fun cleanUp() {
        container.core.close()
        DesktopPip.open = false
        DesktopPlayerInput.input = null
        dir.deleteRecursively()
    }

    private fun copy(name: String, to: File = dir) = File(to, name).also { sample.copyTo(it) }

    private fun playing() = runBlocking { withTimeout(10_000) { container.player.state.first { it.fileLoaded } } }

    private fun externalSubtitles() = (0 until (container.core.getProperty("track-list/count")?.toInt() ?: 0))
        .count { container.core.getProperty("track-list/$it/external") == "yes" }

    /** A drop of [files] as AWT hands it to the window. */
    private fun drop(files: List<File>): Boolean {
        val transferable = object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
            override fun getTransferData(flavor: DataFlavor) = files
        }
        val native = object : DropTargetDropEvent(DropTarget().dropTargetContext, java.awt.Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            override fun getTransferable() = transferable
        }
        val constructor = DragAndDropEvent::class.java.declaredConstructors.first { it.parameterCount == 4 }
        val event = constructor.newInstance(DragAndDropTransferAction.Copy, native, 0L, null) as DragAndDropEvent
        return fileDrop(container) { false }.onDrop(event)
    }

    @Test
    fun droppedFolderPlaysItsVideosWithTheSubtitlesAsSidecars() {
        val folder = File(dir, "season").apply { mkdir() }
        copy("b.mkv", folder); copy("a.mkv", folder)
        val subtitle = File(dir, "a.en.srt").apply { writeText("1\n00:00:00,000 --> 00:00:02,000\nHi\n") }
        assertTrue(drop(listOf(folder, subtitle, File(dir, "notes.txt").apply { writeText("x") })))
        assertEquals(listOf("a", "b"), container.playlist.entries.value.map { it.title })
        assertTrue(container.playlist.playerShown.value)
        playing()
        assertEquals(FileLocalLibrary.uriOf(File(folder, "a.mkv").toPath()), container.playlist.nowPlaying.value?.uri)
        runBlocking { withTimeout(5_000) { while (externalSubtitles() == 0) kotlinx.coroutines.delay(50) } }

        // Subtitles alone go to what plays.
        assertTrue(drop(listOf(File(dir, "b.srt").apply { writeText("1\n00:00:00,000 --> 00:00:02,000\nB\n") })))
        runBlocking { withTimeout(5_000) { while (externalSubtitles() < 2) kotlinx.coroutines.delay(50) } }
        assertFalse(drop(emptyList()))
    }

    @Test
    fun minimizingWhilePlayingOpensTheMiniPlayerAndRestoringClosesIt() = runBlocking {
        container.openFiles(listOf(copy("a.mkv")), false)
        playing()
        val fullscreen = Fullscreen(WindowState())
        val pipFromMinimize = mutableStateOf(false)
        val collector = MinimizeCollector(container, Ref.BooleanRef(), fullscreen, pipFromMinimize)
        DesktopPlayerInput.input = mutableStateOf(PlayerInput(null, {}, {}))
        container.playlist.showRoom()
        collector.emit(true)
        assertTrue(DesktopPip.open && pipFromMinimize.value)
        collector.emit(false)
        assertFalse(DesktopPip.open || pipFromMinimize.value)
        assertTrue(container.playlist.playerShown.value, "the player comes back, as it was showing")

        container.settingsStore.saveClassicMode(true)
        collector.emit(true)
        assertFalse(DesktopPip.open, "classic mode leaves minimizing alone")
        container.settingsStore.saveClassicMode(false)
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
        runBlocking { withTimeout(5_000) { container.skips.prompt.first { it?.title == "Opening" } } }
        assertTrue(target.perform(PlaybackAction.SkipSegment))
        runBlocking { withTimeout(5_000) { container.player.state.first { it.position >= 2.0 } } }
        assertFalse(target.perform(PlaybackAction.ToggleMic), "no mic button without voice")
        assertTrue(target.perform(PlaybackAction.PlayPause))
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
