/*
 * Drives one benchmark run: it loads the file into the player, waits for the load signal,
 * optionally starts latency compensation, then measures off the main dispatcher with callbacks
 * that change overlay text, window size, panel visibility and focus. The report is printed,
 * optionally saved to a file, and stored as the result code before the application is asked to
 * exit.
 */
package com.melderia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState

import com.melderia.player.desktop.LatencyCompensator
import com.melderia.player.desktop.MpvCore
import com.melderia.player.desktop.VideoRenderer

import java.awt.Window
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class LaunchBenchmark(
    private val core: MpvCore,
    private val options: BenchmarkOptions,
    private val loaded: CompletableDeferred<Unit>,
    private val compensator: LatencyCompensator,
    private val exitCode: AtomicInteger,
    private val application: ApplicationScope,
    private val renderer: VideoRenderer,
    private val minimized: AtomicInteger,
    private val ended: CompletableDeferred<Unit>,
    private val overlayState: MutableState<String?>,
    private val windowState: WindowState,
    private val panelState: MutableState<Boolean>,
    private val awtWindowState: MutableState<Window?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        core.command(arrayOf("loadfile", File(options.file).absolutePath))
        // Suspends with no timeout until loaded is completed elsewhere.
        loaded.await()
        if (!options.noCompensation) compensator.start(scope)
        delay(3_000)
        // Measurement runs on Dispatchers.Default, so its callbacks write Compose state and window
        // size from there.
        val report = withContext(Dispatchers.Default) {
            measure(
                core, renderer, options,
                { overlayState.value = it },
                { w, h -> windowState.size = DpSize(w.dp, h.dp) },
                { panelState.value = !panelState.value },
                { away -> awtWindowState.value?.let { switchFocus(it, away) } },
                minimized, ended
            )
        }
        println(report.text)
        options.out?.let { File(it).writeText(report.text) }
        // Set before exiting so the watchdog halts with the same code: 0 on pass, 1 otherwise.
        exitCode.set(if (report.passed) 0 else 1)
        // If the exit chain hangs, the watchdog halts the VM with the already
        // decided result after a grace period that lets a normal
        // exitApplication() finish first.
        thread(isDaemon = true, name = "benchmark-exit-watchdog") {
            Thread.sleep(15_000)
            Runtime.getRuntime().halt(exitCode.get())
        }
        application.exitApplication()
    }
}
