package com.melderia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.melderia.AppContainer
import com.melderia.playback.PlaybackAction
import com.melderia.playback.playbackAction
import com.melderia.ui.mobile.MobileTheme
import com.melderia.ui.mobile.PipContent
import com.melderia.ui.mobile.PipDrag
import com.melderia.ui.mobile.appLogoPainter
import com.melderia.ui.mobile.appPalette
import com.melderia.ui.theme.appIconLabels
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.math.roundToInt

/**
 * The always-on-top "miniplayer" window: an undecorated, non-resizable Compose window onto the
 * same shared [AppContainer].
 *
 * The window has no frame, so moving and resizing are driven by the pointer drags reported from
 * [PipContent]. However the PiP is left, its current bounds are reported via [onBounds];
 * [remembered] seeds the placement of the next PiP.
 *
 * Playback shortcuts mirror the main window ([playbackAction]); fullscreen, focus-chat and
 * toggle-controls are reported as unhandled.
 */
@Composable
fun PipWindow(
    container: AppContainer,
    remembered: MiniBounds?,
    near: java.awt.Window?,
    onBounds: (MiniBounds) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    val aspectFlow = remember(container) {
        // Only changes of `displayAspect` pass through, so other player state updates do not
        // recompose this window.
        container.player.state.map { it.displayAspect }.distinctUntilChanged()
    }
    val displayAspect by aspectFlow.collectAsState(container.player.state.value.displayAspect)
    // Size and place the window for the current video aspect before it is first created and shown.
    val initialBounds = remember {
        PipPlacement.bounds(PipPlacement.workArea(near, remembered), displayAspect, remembered)
    }
    val state = rememberWindowState(
        position = WindowPosition(initialBounds.x.dp, initialBounds.y.dp),
        size = DpSize(initialBounds.width.dp, initialBounds.height.dp),
    )
    val scaleSpace = remember { PipDrag.scaleSpace(System.getProperty("os.name").orEmpty()) }
    val drag = remember { PipWindowDrag() }

    Window(
        title = "MeldeRia",
        icon = appLogoPainter(),
        state = state,
        alwaysOnTop = true,
        undecorated = true,
        resizable = false,
        onCloseRequest = onClose,
        onKeyEvent = { event ->
            event.type == KeyEventType.KeyDown &&
                pipKey(container, event.key, event.isShiftPressed, event.isCtrlPressed, event.isAltPressed, event.isMetaPressed, onBack, onClose)
        },
    ) {
        val awt = window
        // However the PiP is left, its bounds are reported.
        DisposableEffect(Unit) { onDispose { keepBounds(onBounds, awt) } }
        // Set the window icons; a failure here is ignored.
        LaunchedEffect(Unit) {
            runCatching { awt.setIconImages(LaunchUpdateWindow.windowIcons()) }
        }
        // Keep the window height matching the video aspect at the current width.
        LaunchedEffect(displayAspect) {
            val ratio = PipPlacement.ratio(displayAspect)
            // Width is kept and only the height changes. For example, width 480 at a 16:9 ratio
            // gives a height of 270. This also runs once on entry, with the aspect current at that
            // time.
            awt.setSize(awt.width, (awt.width / ratio).roundToInt())
        }

        MobileTheme(
            appPalette(container),
            iconLabels = appIconLabels(container),
        ) {
            PipContent(
                container = container,
                onBack = {
                    keepBounds(onBounds, awt)
                    onBack()
                },
                onClose = {
                    keepBounds(onBounds, awt)
                    onClose()
                },
                onMove = { from, to ->
                    val monitor = awt.graphicsConfiguration?.let(PipDrag::monitorOf)
                    if (monitor != null) {
                        // Reference identity marks a new gesture. The anchor is captured once,
                        // when a different `from` instance arrives, and reused while that instance
                        // repeats. Each step is then measured from where the gesture started
                        // rather than from the window's already-moved position.
                        if (drag.moveStart !== from) {
                            drag.moveStart = from
                            drag.moveAnchor = PipDrag.moveAnchor(
                                pointer = from,
                                windowX = awt.x,
                                windowY = awt.y,
                                windowWidth = awt.width,
                                windowHeight = awt.height,
                                monitor = monitor,
                                scaleSpace = scaleSpace,
                            )
                        }
                        val anchor = drag.moveAnchor
                        // An event whose pointer has not moved from the gesture start changes
                        // nothing, so no bounds are applied.
                        if (anchor != null && to != from) {
                            awt.placePip(
                                PipDrag.moved(
                                    anchor = anchor,
                                    pointer = to,
                                    monitors = PipDrag.systemMonitors(),
                                    scaleSpace = scaleSpace,
                                ),
                            )
                        }
                    }
                },
                onResize = { from, to ->
                    val monitor = awt.graphicsConfiguration?.let(PipDrag::monitorOf)
                    if (monitor != null) {
                        // Same per-gesture capture as the move: position in device space and width
                        // are fixed at the first event of a resize, so repeated deltas from `from`
                        // do not compound.
                        if (drag.resizeStart !== from) {
                            drag.resizeStart = from
                            drag.resizeAnchor = PipResizeAnchor(
                                deviceX = PipDrag.toDeviceX(
                                    awt.x,
                                    monitor,
                                    scaleSpace,
                                ),
                                deviceY = PipDrag.toDeviceY(
                                    awt.y,
                                    monitor,
                                    scaleSpace,
                                ),
                                userWidth = awt.width,
                                monitor = monitor,
                            )
                        }
                        val anchor = drag.resizeAnchor
                        if (anchor != null && to != from) {
                            // Reads the player's current aspect at event time, so a resize follows
                            // the video even if `displayAspect` has not recomposed yet.
                            val aspect = PipPlacement.ratio(
                                container.player.state.value.displayAspect,
                            )
                            val (dx, dy) = PipDrag.userDelta(
                                from = from,
                                to = to,
                                scaleXDenominator = anchor.monitor.scaleX,
                                scaleYDenominator = anchor.monitor.scaleY,
                                scaleSpace = scaleSpace,
                            )
                            val width = PipPlacement.resizedWidth(anchor.userWidth, dx, dy, aspect)
                            // Height follows width through the aspect and never drops below 1. For
                            // example, width 320 at 16:9 gives 180.
                            val height = (width / aspect).roundToInt().coerceAtLeast(1)
                            awt.placePip(
                                PipDrag.resizedBounds(
                                    deviceX = anchor.deviceX,
                                    deviceY = anchor.deviceY,
                                    width = width,
                                    height = height,
                                    anchorMonitor = anchor.monitor,
                                    monitors = PipDrag.systemMonitors(),
                                    scaleSpace = scaleSpace,
                                ),
                            )
                        }
                    }
                },
            )
        }
    }
}

/**
 * Applies the shortcuts that belong to the always-on-top mini player without routing back to the
 * hidden main window. Any key pressed with the Meta modifier is left unhandled.
 */
private fun pipKey(
    container: AppContainer,
    key: Key,
    shift: Boolean,
    ctrl: Boolean,
    alt: Boolean,
    meta: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit,
): Boolean {
    // A Meta chord is returned as unhandled before any other shortcut is checked.
    if (meta) return false
    // A bare Escape leaves the PiP through the back action. Escape with Shift, Ctrl or Alt falls
    // through to the playback mapping.
    if (key == Key.Escape && !shift && !ctrl && !alt) {
        onBack()
        return true
    }
    val action = playbackAction(key, shift, ctrl, alt) ?: return false
    return when (action) {
        // The PiP toggle shortcut closes this window.
        PlaybackAction.TogglePip -> { onClose(); true }
        // Consumed only while a skip prompt is present; otherwise the key stays unhandled.
        PlaybackAction.SkipSegment ->
            if (container.skips.prompt.value == null) false else { container.skips.skip(); true }
        // Not handled by the mini player.
        PlaybackAction.Fullscreen, PlaybackAction.FocusChat, PlaybackAction.ToggleControls -> false
        // Consumed only while the mic button is shown.
        PlaybackAction.ToggleMic ->
            if (!container.voice.ui.value.showMicButton) false else { container.voice.toggleMic(); true }
        else -> container.playback.perform(action)
    }
}

/**
 * Applies the new window bounds. A same-size change only relocates the window (and skips a no-op
 * move); a resize sets all bounds in one call.
 */
private fun java.awt.Window.placePip(bounds: PipDrag.Bounds) {
    // A pure move keeps the size untouched and calls `setLocation` only when the position actually
    // differs.
    if (width == bounds.width && height == bounds.height) {
        if (x != bounds.x || y != bounds.y) setLocation(bounds.x, bounds.y)
    } else {
        setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
    }
}

/**
 * Record the window's current bounds so the next open can restore them; called before the PiP's
 * back and close actions, and when it closes.
 */
private fun keepBounds(onBounds: (MiniBounds) -> Unit, window: ComposeWindow) {
    // Only position and width are recorded. The height is not stored, because it follows from the
    // width and the video aspect.
    onBounds(MiniBounds(window.x, window.y, window.width))
}
