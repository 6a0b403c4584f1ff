/*
 * Starts the desktop app. The update step runs first, then a Compose application holds the main
 * window, the mini player window while DesktopPip is open, and a separate player window in classic
 * mode. One AppContainer is remembered for the whole application. Window state, fullscreen and the
 * minimize-to-PiP flag are shared between the windows through remembered state. Command-line files
 * open once the composition starts. Bounds are saved to a properties file when the main window
 * leaves composition and when the mini player moves.
 */
package com.melderia.desktop

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.melderia.AppContainer
import com.melderia.data.DesktopPaths
import com.melderia.local.FileLocalLibrary
import com.melderia.media.ExternalSubtitle
import com.melderia.media.sidecarLanguage
import com.melderia.ui.mobile.ClassicWindows
import com.melderia.ui.mobile.DesktopDialogs
import com.melderia.ui.mobile.DesktopPip
import com.melderia.ui.mobile.DesktopPlayerInput
import com.melderia.ui.mobile.MobileTheme
import com.melderia.ui.mobile.PlayerScreen
import com.melderia.ui.mobile.RoomScreen
import com.melderia.ui.mobile.appLogoPainter
import com.melderia.ui.mobile.appPalette
import com.melderia.ui.theme.appIconLabels
import java.awt.Window
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The app's start: updates first, then the main window (the room, or the player), the mini player
 * while it is open and, in classic mode, the player's own window. Files named in [args] play.
 */
fun runApp(args: List<String>) {
    // Runs before any window exists, so a finished update can end the process here, and the
    // notices reach the room screen.
    val notices = updateAtStart(args)
    // Arguments starting with a dash are options and the rest are paths, so --foo movie.mkv keeps
    // only movie.mkv.
    val files = args.filterNot { it.startsWith("-") }.map(::File)
    val dataDir = DesktopPaths.dataDir()
    val boundsFile = File(dataDir, "window.properties")
    application {
        // remember keeps one container across recompositions; ExitAction is given the application
        // scope that exitApp ends.
        val container = remember { AppContainer(ExitAction(this)) }
        val initial = remember { WindowBounds.load(boundsFile) }
        val state = rememberWindowState(placement = initial.placement, position = initial.position, size = initial.size)
        val fullscreen = remember { Fullscreen(state) }
        val mainWindow = remember { mutableStateOf<Window?>(null) }
        val pipFromMinimize = remember { mutableStateOf(false) }
        var mini by remember { mutableStateOf(initial.mini) }
        val settings by container.settings.collectAsState()
        val playerShown by container.playlist.playerShown.collectAsState()
        val target = remember { PlayerShortcutTarget(fullscreen, fullscreen, pipFromMinimize, container) }
        // Drops join the playlist while the room shows and play directly while the player shows.
        val drop = remember { fileDrop(container) { !container.playlist.playerShown.value } }
        LaunchedEffect(Unit) {
            ClassicWindows.hidePlayer = { container.playlist.showRoom() }
            // As in a drop: videos play, subtitle files become sidecars of the first video.
            val (videos, subtitles) = files.splitDropped()
            // Only the first video of the expanded list gets the sidecars, so subtitles given
            // without any video are not used.
            videos.flatMap { DesktopDialogs.videosIn(it.toPath()) }.firstOrNull()?.let { first ->
                container.playlist.rememberSidecars(
                    FileLocalLibrary.uriOf(first),
                    subtitles.map { ExternalSubtitle(FileLocalLibrary.uriOf(it.toPath()), it.nameWithoutExtension, it.name.sidecarLanguage()) },
                )
            }
            // openFiles expands folders again itself, so the original list is passed.
            if (videos.isNotEmpty()) container.openFiles(videos, false)
        }
        // Fullscreen bounds are never saved, so the next start reopens at the last windowed size.
        val saveBounds = { if (!fullscreen.isFullscreen) WindowBounds.save(boundsFile, state, mini) }
        Window(
            onCloseRequest = {
                // In classic mode the room steps aside while the player window stays.
                if (settings.classicMode && playerShown) ClassicWindows.setRoomHidden(true)
                else container.exitApp()
            },
            state = state,
            // Out of sight while the mini player is open, unless a minimize opened it: then it stays minimized.
            visible = !(DesktopPip.open && !pipFromMinimize.value) && !ClassicWindows.roomHidden,
            title = "MeldeRia",
            icon = appLogoPainter(),
            onKeyEvent = { it.type == KeyEventType.KeyDown && handleShortcut(it.key, it.isCtrlPressed, it.isAltPressed, it.isShiftPressed, it.isMetaPressed, target) },
        ) {
            LaunchedEffect(Unit) { mainWindowSetup(this@Window, fullscreen, container, mainWindow, pipFromMinimize, state) }
            // However the app exits, the window's bounds are kept.
            DisposableEffect(Unit) { onDispose { saveBounds() } }
            LaunchedEffect(Unit) { keepAskedSize(window, state) }
            LaunchedEffect(Unit) { roomHiddenWindowRaiser(this@Window) }
            LaunchedEffect(Unit) { fullscreenInputWatcher(fullscreen) }
            LaunchedEffect(Unit) { taskbarProgressEffect(this@Window, container) }
            LaunchedEffect(Unit) {
                // Every change of the minimized flag is handed to MinimizeCollector, together with
                // the fullscreen controller and pipFromMinimize.
                snapshotFlow { state.isMinimized }.collect(MinimizeCollector(container, AtomicBoolean(), fullscreen, pipFromMinimize))
            }
            // Once the player is no longer shown, a hidden room comes back.
            LaunchedEffect(Unit) { container.playlist.playerShown.map { !it }.collect(RoomHiddenCollector) }
            val palette = appPalette(container)
            // The palette is the effect key, so the title bar is themed again whenever it changes.
            LaunchedEffect(palette) { titleBarThemeEffect(this@Window, palette) }
            Box(
                Modifier
                    .fillMaxSize()
                    .onPointerEvent(PointerEventType.Press) {
                        // Mouse back and forward buttons skip only when the player has registered
                        // its input.
                        when (it.button) {
                            PointerButton.Back -> DesktopPlayerInput.input?.value?.skip?.invoke(false)
                            PointerButton.Forward -> DesktopPlayerInput.input?.value?.skip?.invoke(true)
                            else -> {}
                        }
                    }
                    .dragAndDropTarget(shouldStartDragAndDrop = { it.dragData() is DragData.FilesList }, target = drop),
            ) {
                MobileTheme(palette, appIconLabels(container)) {
                    // In classic mode the player has its own window, and while the mini player is
                    // open the main window shows the room instead.
                    if (playerShown && !settings.classicMode && !DesktopPip.open) PlayerScreen(container) { container.playlist.showRoom() }
                    else RoomScreen(container, notices)
                }
            }
        }
        // The mini player window is composed only while DesktopPip is open, and closing it resets
        // that flag through mainWindowSetPip.
        if (DesktopPip.open) {
            // onBack brings the main window out of minimize, closes the mini player and shows the
            // player there.
            PipWindow(
                container, mini, mainWindow.value,
                onBounds = { mini = it; saveBounds() },
                onBack = { state.isMinimized = false; mainWindowSetPip(fullscreen, pipFromMinimize, false); container.playlist.showPlayer() },
                onClose = { mainWindowSetPip(fullscreen, pipFromMinimize, false) },
            )
        }
        // Leaving classic mode or going back to the room removes this window from composition.
        if (settings.classicMode && playerShown) {
            ClassicPlayerWindow(
                container, File(dataDir, "player-window.properties"),
                shortcuts = { PlayerShortcutTarget(it, fullscreen, pipFromMinimize, container) },
                onFullscreen = {},
                setPip = { mainWindowSetPip(fullscreen, pipFromMinimize, it) },
                onGone = {},
            )
        }
    }
}

/**
 * AWT sizes a new window with guessed frame insets and, when the window manager gives the real ones
 * (X11), keeps the inner size: the outer size asked for in [state] is set again then.
 */
internal suspend fun keepAskedSize(window: Window, state: WindowState) {
    // The asked size and the insets AWT guessed are captured before the window manager answers.
    val asked = state.size
    val guessed = window.insets
    // Suspends until the size first changes. Only a floating window whose insets really changed
    // gets the asked size back; a maximized one keeps its new size.
    snapshotFlow { state.size }.first { it != asked }
    if (window.insets != guessed && state.placement == WindowPlacement.Floating) state.size = asked
}
