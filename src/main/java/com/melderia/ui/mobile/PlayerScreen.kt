package com.melderia.ui.mobile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.melderia.AppContainer
import com.melderia.desktop.MpvSeekFrames
import com.melderia.playback.PlaybackAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The player screen: the video, mpv's on-screen text, and plain controls over it. */
@Composable
fun PlayerScreen(container: AppContainer, onBack: () -> Unit) {
    var controlsShown by remember { mutableStateOf(true) }
    val input = remember {
        mutableStateOf<PlayerInput?>(
            PlayerInput(
                skip = { forward -> container.playback.perform(if (forward) PlaybackAction.SeekForward else PlaybackAction.SeekBack) },
                onToggleControls = { controlsShown = !controlsShown },
                onShowControls = { controlsShown = true },
            ),
        )
    }
    DisposableEffect(input) {
        DesktopPlayerInput.input = input
        onDispose { if (DesktopPlayerInput.input === input) DesktopPlayerInput.input = null }
    }
    var size by remember { mutableStateOf(IntSize.Zero) }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onSizeChanged { size = it }
            .onPointerEvent(PointerEventType.Move) {
                val p = it.changes.first().position
                // As fractions of the picture, which the view letterboxes at its aspect.
                val aspect = container.player.state.value.displayAspect
                val w = minOf(size.width.toDouble(), size.height * aspect)
                if (size.width > 0 && size.height > 0) DesktopPlayerInput.pointerFraction = (p.x - (size.width - w) / 2) / w to (p.y - (size.height - w / aspect) / 2) / (w / aspect)
            }
            .onPointerEvent(PointerEventType.Exit) { DesktopPlayerInput.pointerFraction = null }
            .onPointerEvent(PointerEventType.Scroll) {
                // Ctrl+wheel zooms at the pointer, a tenth of a doubling a notch; wheel up zooms in.
                if (it.keyboardModifiers.isCtrlPressed) DesktopPlayerInput.zoomAt(-it.changes.first().scrollDelta.y / 10)
            },
    ) {
        container.renderer.View(Modifier.fillMaxSize())
        if (controlsShown) PlayerControls(container, onBack, Modifier.align(Alignment.BottomCenter))
    }
}

/** The classic player window's content: the player screen, whose back raises the room. */
@Composable
fun ClassicPlayerContent(container: AppContainer) = PlayerScreen(container) { ClassicWindows.raiseRoom() }

@Composable
private fun PlayerControls(container: AppContainer, onBack: () -> Unit, modifier: Modifier) {
    val state by container.player.state.collectAsState()
    val prompt by container.skips.prompt.collectAsState()
    val voice by container.voice.ui.collectAsState()
    Column(modifier.fillMaxWidth().background(Color(0xAA000000)).padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SeekBar(container, state.position, state.duration)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            PlainButton("Back", onClick = onBack)
            PlainButton(if (state.paused) "Play" else "Pause") { container.playback.perform(PlaybackAction.PlayPause) }
            PlainText("${clock(state.position)} / ${clock(state.duration)}")
            PlainButton("Fullscreen") { DesktopPlayerInput.toggleFullscreen() }
            PlainButton("Mini player") { DesktopPip.toggle() }
            prompt?.let { PlainButton("Skip ${it.title}", active = true) { container.skips.skip() } }
            if (voice.showMicButton) PlainButton("Mic", active = voice.transmitting) { container.voice.toggleMic() }
        }
    }
}

/** A bar that seeks where it is clicked, and shows the frame at the hovered time. */
@Composable
private fun SeekBar(container: AppContainer, position: Double, duration: Double) {
    var width by remember { mutableStateOf(1) }
    var hover by remember { mutableStateOf<Float?>(null) }
    var preview by remember { mutableStateOf<ImageBitmap?>(null) }
    val uri = container.playlist.nowPlaying.collectAsState().value?.uri
    LaunchedEffect(hover, uri) {
        val at = hover ?: return@LaunchedEffect run { preview = null }
        if (uri == null || duration <= 0) return@LaunchedEffect
        preview = withContext(Dispatchers.IO) { MpvSeekFrames.frame(uri, at * duration, 160) }
    }
    Column(Modifier.fillMaxWidth()) {
        val shown = preview
        val at = hover
        if (shown != null && at != null) {
            val x = (at * width).toInt() - width / 8
            Image(shown, "Preview", Modifier.offset { IntOffset(x.coerceIn(0, width * 3 / 4), 0) }.fillMaxWidth(0.25f))
        }
        Box(
            Modifier.fillMaxWidth().height(12.dp).background(LocalPalette.current.surface)
                .onSizeChanged { width = it.width.coerceAtLeast(1) }
                .onPointerEvent(PointerEventType.Move) { hover = (it.changes.first().position.x / width).coerceIn(0f, 1f) }
                .onPointerEvent(PointerEventType.Exit) { hover = null }
                .onPointerEvent(PointerEventType.Press) {
                    val at = (it.changes.first().position.x / width).coerceIn(0f, 1f)
                    if (duration > 0) container.player.seek(at * duration)
                },
        ) {
            val done = if (duration > 0) (position / duration).toFloat().coerceIn(0f, 1f) else 0f
            Box(Modifier.fillMaxWidth(done).height(12.dp).background(LocalPalette.current.accent))
        }
    }
}

private fun clock(seconds: Double): String {
    val s = seconds.toLong().coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
