/*
 * Lays out the mini player. The shared renderer's view fills a black box whose drag moves the
 * window, two buttons sit top right, and a small accent square bottom right resizes it. Both drags
 * go through screenDrag, which reads the pointer in screen space from PipDrag rather than the
 * event's local position. That matters because the window itself moves under the pointer while
 * dragging.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.dp
import com.melderia.AppContainer

/**
 * The mini player's content: the video with back and close; dragging moves the window and the
 * bottom-right corner resizes it. Drags are reported as screen pointers: the gesture's start and
 * where the pointer is now.
 */
@Composable
fun PipContent(
    container: AppContainer,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onMove: (from: PipScreenPointer, to: PipScreenPointer) -> Unit,
    onResize: (from: PipScreenPointer, to: PipScreenPointer) -> Unit,
) {
    // Remembered, so the OS check runs once per composition.
    val scaleSpace = remember { PipDrag.scaleSpace(System.getProperty("os.name").orEmpty()) }
    Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { screenDrag(scaleSpace, onMove) }) {
        container.renderer.View(Modifier.fillMaxSize())
        Row(Modifier.align(Alignment.TopEnd).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            PlainButton("Back", onClick = onBack)
            PlainButton("Close", onClick = onClose)
        }
        // This square's handler sees a press before the outer box does and consumes it. The outer
        // awaitFirstDown skips consumed downs, so a resize never also starts a move.
        Box(
            Modifier.align(Alignment.BottomEnd).size(18.dp).background(LocalPalette.current.accent)
                .pointerInput(Unit) { screenDrag(scaleSpace, onResize) },
        )
    }
}

/** Reports each drag step as (the pointer where the button went down, the pointer now). */
private suspend fun PointerInputScope.screenDrag(
    scaleSpace: PipDrag.ScaleSpace,
    report: (PipScreenPointer, PipScreenPointer) -> Unit,
) = awaitEachGesture {
    awaitFirstDown().consume()
    // The start point is fixed once per gesture. With no pointer information the gesture is
    // ignored.
    val from = PipDrag.pointer(scaleSpace) ?: return@awaitEachGesture
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull() ?: break
        if (change.positionChanged()) {
            change.consume()
            PipDrag.pointer(scaleSpace)?.let { report(from, it) }
        }
        // Releasing the button ends the gesture, and so does an event with no changes.
        if (!change.pressed) break
    }
}
