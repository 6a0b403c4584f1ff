/*
 * Runs one coroutine in the given scope that reads the renderer's averaged presentation latency
 * every half second and hands it to mpv as `audio-delay`. When the scope is cancelled, the finally
 * block puts the delay back to zero.
 */
package com.melderia.player.desktop

import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Delays mpv's sound by as much as the picture is late reaching the screen ([VideoRenderer]'s
 * measured presentation latency), so the two stay together.
 */
class LatencyCompensator(private val core: MpvCore, private val renderer: VideoRenderer) {
    /** Keeps `audio-delay` matched while [scope] lives; puts it back to 0 when it ends. */
    fun start(scope: CoroutineScope) {
        scope.launch {
            var applied = 0.0
            try {
                while (true) {
                    // Converts milliseconds to the seconds `audio-delay` takes. For example, 42.7
                    // ms becomes 0.0427, written as "0.043"; Locale.ROOT keeps the decimal point a
                    // dot on every system locale.
                    val latency = renderer.presentationLatencyMs / 1000
                    // Small changes are left alone so the sound does not keep stepping.
                    if (abs(latency - applied) >= 0.005) {
                        core.setProperty("audio-delay", "%.3f".format(java.util.Locale.ROOT, latency))
                        applied = latency
                    }
                    delay(500)
                }
            } finally {
                // NonCancellable lets this last call run inside the already cancelled coroutine,
                // and runCatching swallows the throw if the handle is closed by then.
                withContext(NonCancellable) { runCatching { core.setProperty("audio-delay", "0") } }
            }
        }
    }
}
