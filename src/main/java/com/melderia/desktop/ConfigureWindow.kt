/*
 * Runs once with the Compose window scope to wire its AWT window into shared benchmark state. It
 * publishes the window, hands it to the fullscreen helper unless Compose handles fullscreen,
 * applies the startup fullscreen flag, and bumps a shared counter on every minimization.
 */
package com.melderia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import java.awt.Window
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope

internal class ConfigureWindow(
    private val thisWindow: FrameWindowScope,
    private val options: BenchmarkOptions,
    private val fullscreen: Fullscreen,
    private val awtWindowState: MutableState<Window?>,
    private val minimized: AtomicInteger
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        awtWindowState.value = thisWindow.window
        if (!options.composeFullscreen) fullscreen.attach(thisWindow.window)
        if (options.fullscreen) fullscreen.set(true)
        // Counts every transition into the iconified state.
        thisWindow.window.addWindowStateListener {
            if (it.newState and java.awt.Frame.ICONIFIED != 0) minimized.incrementAndGet()
        }
    }
}
