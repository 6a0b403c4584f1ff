/*
 * Runs the benchmark mode. A libmpv core is created with the requested hardware decoding and audio
 * output, then a renderer and latency compensator, and one Compose window shows the video, an
 * optional overlay text and an optional side panel. Two effects drive the run: one configures the
 * window and one runs the benchmark against shared states for the overlay, panel, AWT window and
 * minimize count. Core events complete the loaded and ended deferreds the benchmark waits on. When
 * the application ends, the core is closed and the process exits with the stored code.
 */
package com.melderia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application

import com.melderia.player.desktop.LatencyCompensator
import com.melderia.player.desktop.MpvCore
import com.melderia.player.desktop.MpvEvent
import com.melderia.player.desktop.VideoRenderer

import java.awt.Window
import java.util.concurrent.atomic.AtomicInteger

import kotlin.system.exitProcess

import kotlinx.coroutines.CompletableDeferred

/**
 * The `--benchmark` job: one window plays [BenchmarkOptions.file] through libmpv while
 * [LaunchBenchmark] measures it; the process exits with the code it decides (1 if the run fails).
 */
fun runBenchmark(options: BenchmarkOptions) {
    // Only libmpv's software render API is drawn into the Compose window here.
    if (options.render != "auto" && options.render != "sw") {
        System.err.println("--render ${options.render} is not available; use auto or sw (software)")
        // Any other render choice stops before libmpv is created, with exit code 1.
        exitProcess(1)
    }
    // The ao option is added only when options.ao is non-null.
    val core = MpvCore(listOfNotNull("hwdec" to options.hwdec, options.ao?.let { "ao" to it }).toMap())
    val loaded = CompletableDeferred<Unit>()
    val ended = CompletableDeferred<Unit>()
    // CompletableDeferred ignores every completion after the first, so repeated events leave
    // loaded and ended unchanged.
    core.onEvent { event ->
        if (event is MpvEvent.FileLoaded) loaded.complete(Unit)
        if (event is MpvEvent.EndFile) {
            // Does nothing once loaded; before that it ends the wait in LaunchBenchmark with the error.
            if (event.reason == "error") {
                loaded.completeExceptionally(IllegalStateException("cannot play ${options.file}: ${event.error}"))
            }
            // Any end of file, error or not, completes ended, which measure checks to stop early.
            ended.complete(Unit)
        }
    }
    val renderer = VideoRenderer(core)
    val compensator = LatencyCompensator(core, renderer)
    val windowState = WindowState(size = DpSize(1280.dp, 720.dp))
    val fullscreen = Fullscreen(windowState)
    val awtWindowState = mutableStateOf<Window?>(null)
    val overlayState = mutableStateOf<String?>(null)
    val panelState = mutableStateOf(false)
    val minimized = AtomicInteger()
    // Starts at 1, so any exit before the benchmark stores a result counts as a failure.
    val exitCode = AtomicInteger(1)
    // With exitProcessOnExit false, application returns here, so the core can be closed and the
    // stored exit code used.
    application(exitProcessOnExit = false) {
        // A failure in the effects (a file libmpv cannot load) ends the run with its message and code 1.
        val failed = WindowExceptionHandlerFactory {
            WindowExceptionHandler {
                System.err.println("Benchmark failed: ${it.message}")
                // Ending the application returns control below it, where exitCode is still 1
                // unless a result was stored.
                exitApplication()
            }
        }
        CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides failed) {
            Window(::exitApplication, windowState, title = "MeldeRia benchmark") {
                // ConfigureWindow gets awtWindowState and minimized, the same objects
                // LaunchBenchmark reads.
                LaunchedEffect(Unit, block = ConfigureWindow(this, options, fullscreen, awtWindowState, minimized))
                LaunchedEffect(
                    Unit,
                    block = LaunchBenchmark(
                        core, options, loaded, compensator, exitCode, this@application, renderer, minimized,
                        ended, overlayState, windowState, panelState, awtWindowState,
                    ),
                )
                val white = TextStyle(color = Color.White)
                Row(Modifier.fillMaxSize().background(Color.Black)) {
                    // The video takes the width the panel leaves free, so toggling the panel
                    // changes the rendered area.
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        renderer.View(Modifier.fillMaxSize())
                        overlayState.value?.let {
                            BasicText(
                                it, Modifier.align(Alignment.TopStart).padding(16.dp)
                                    .background(Color(0xB0000000)).padding(8.dp), white,
                            )
                        }
                    }
                    if (panelState.value) {
                        Column(Modifier.width(260.dp).fillMaxHeight().background(Color(0xFF202124)).padding(12.dp)) {
                            BasicText("Benchmark", style = white)
                            BasicText(options.file, style = white)
                        }
                    }
                }
            }
        }
    }
    // Runs after application returns, however the window ended.
    core.close()
    exitProcess(exitCode.get())
}
