/*
 * Shows the classic player in its own desktop window, restoring saved bounds and titling the
 * window after the current track. Key shortcuts, back and forward mouse buttons and file drops on
 * the window all go to the player. While the window content is composed, it installs hooks on
 * DesktopPlayerInput and ClassicWindows that act on this window. On dispose it saves bounds,
 * empties raisePlayer and reports through onFullscreen(null) and onGone. Minimizing during
 * playback can hand the player to picture-in-picture through setPip.
 */
package com.melderia.desktop

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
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
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState

import com.melderia.AppContainer
import com.melderia.ui.mobile.ClassicPlayerContent
import com.melderia.ui.mobile.ClassicWindows
import com.melderia.ui.mobile.DesktopPip
import com.melderia.ui.mobile.DesktopPlayerInput
import com.melderia.ui.mobile.MobileTheme
import com.melderia.ui.mobile.appLogoPainter
import com.melderia.ui.mobile.appPalette
import com.melderia.ui.theme.appIconLabels

import java.awt.Dimension
import java.io.File

@Composable
fun ClassicPlayerWindow(container: AppContainer, boundsFile: File, shortcuts:(Fullscreen)->ShortcutTarget, onFullscreen:(Fullscreen?)->Unit, setPip:(Boolean)->Unit, onGone:()->Unit) {
    // The bounds file is read only on first composition; without one, the window opens floating at
    // the default 1024 by 600 dp.
    val initial = remember { if (boundsFile.exists()) WindowBounds.load(boundsFile) else WindowBounds(DpSize(1024.dp, 600.dp)) }
    val windowState = rememberWindowState(placement = initial.placement, position = initial.position, size = initial.size)
    // remember keeps one Fullscreen around windowState across recompositions, so shortcuts is
    // called once with that same instance.
    val fullscreen = remember { Fullscreen(windowState) }
    val shortcutTarget = remember { shortcuts(fullscreen) }
    val drop = remember { fileDrop(container) { false } }
    // Collecting as state recomposes the window whenever nowPlaying changes, which keeps the title
    // in step with the track.
    val nowPlaying by container.playlist.nowPlaying.collectAsState()
    // A null or blank title shows "No file", e.g. "No file - MeldeRia".
    val title = (nowPlaying?.title?.takeIf { it.isNotBlank() } ?: "No file") + " - MeldeRia"
    val windowIcon = appLogoPainter()
    Window(
        state = windowState, title = title, icon = windowIcon,
        onCloseRequest = {
            fullscreen.set(false); saveBounds(fullscreen, boundsFile, windowState)
            // with "close together" on, closing the player exits the app;
            // otherwise the player window just closes and playback is paused
            if (ClassicWindows.closePlayer(container.settings.value.classicCloseTogether)) container.exitApp()
            else if (container.player.state.value.fileLoaded) container.player.paused = true
        },
        // global shortcuts work wherever the player window has focus
        onKeyEvent = { it.type == KeyEventType.KeyDown && handleShortcut(it.key, it.isCtrlPressed, it.isAltPressed, it.isShiftPressed, it.isMetaPressed, shortcutTarget) },
    ) {
        // Keyed on Unit, this setup runs once when the window content enters composition, and its
        // onDispose runs once when it leaves.
        DisposableEffect(Unit) {
            window.minimumSize = Dimension(480, 300)
            // If loading the icon images throws, the failure is swallowed and the window keeps the
            // painter passed as icon.
            runCatching { window.iconImages = LaunchUpdateWindow.windowIcons() }
            // The Fullscreen is attached to the AWT window before onFullscreen hands it out.
            fullscreen.attach(window)
            onFullscreen(fullscreen)
            // player input hooks act on this window
            DesktopPlayerInput.toggleFullscreen = { fullscreen.toggle() }
            // moves requested by the player shift the window while it is floating
            DesktopPlayerInput.moveWindow = { dx, dy -> if (!fullscreen.isFullscreen && windowState.placement == WindowPlacement.Floating) window.setLocation(window.x + dx, window.y + dy) }
            // The window is un-minimized before toFront, so raising a minimized player restores
            // it.
            ClassicWindows.raisePlayer = { windowState.isMinimized = false; window.toFront() }
            onDispose {
                // Bounds are saved here as well as on close, so the window is also recorded when
                // it leaves composition some other way.
                saveBounds(fullscreen, boundsFile, windowState); ClassicWindows.raisePlayer = {}
                onFullscreen(null); onGone()
            }
        }
        val palette = appPalette(container); val light = palette.isLight
        // Keyed on light, the title bar is re-themed only when the palette switches between light
        // and dark.
        LaunchedEffect(light) { useTitleBarTheme(window, !palette.isLight) }
        // playback status on the window's taskbar/dock button
        LaunchedEffect(Unit) { showPlaybackOnTaskbar(window, container.player) }
        LaunchedEffect(Unit) { keepAskedSize(window, windowState) }

        // Minimizing the integrated player with playback running docks it to
        // Picture-in-Picture (only when the setting is on); de-minimizing closes it again.
        LaunchedEffect(Unit) {
            // Records whether PiP was opened by this window's own minimize, so restoring it only
            // closes PiP it opened itself.
            var pipOnMinimize = false
            snapshotFlow { windowState.isMinimized }.collect { minimized ->
                val player = container.player.state.value
                val playing = player.fileLoaded && !player.paused
                val wantPip = container.settings.value.playback.pictureInPicture
                // For example, minimizing while a loaded file plays unpaused, with PiP closed and
                // the setting on, leaves fullscreen and opens PiP. If the file is paused, nothing
                // opens.
                if (minimized && !DesktopPip.open && playing && wantPip) {
                    fullscreen.set(false); setPip(true); pipOnMinimize = true
                } else if (!minimized && pipOnMinimize) {
                    pipOnMinimize = false; setPip(false)
                }
            }
        }

        Box(
            Modifier
                .fillMaxSize()
                .onPointerEvent(PointerEventType.Press) {
                    when (it.button) {
                        // Back skips with false and Forward with true; with no input registered,
                        // the ?. chain turns the press into a no-op.
                        PointerButton.Back -> DesktopPlayerInput.input?.value?.skip?.invoke(false)
                        PointerButton.Forward -> DesktopPlayerInput.input?.value?.skip?.invoke(true)
                        else -> {}
                    }
                }
                // file drops onto the player window go to the app's drop handler
                .dragAndDropTarget(shouldStartDragAndDrop = { it.dragData() is DragData.FilesList }, target = drop),
            contentAlignment = Alignment.TopStart,
        ) { MobileTheme(palette, appIconLabels(container)) { ClassicPlayerContent(container) } }
    }
}

/**
 * Nothing is written while fullscreen, so the stored bounds stay the windowed ones; onCloseRequest
 * calls set(false) before saving for this reason.
 */
private fun saveBounds(f: Fullscreen, file: File, ws: WindowState) { if (!f.isFullscreen) WindowBounds.save(file, ws) }
