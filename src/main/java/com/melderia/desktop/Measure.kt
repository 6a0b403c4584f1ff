/*
 * Runs a timed playback benchmark. It polls every 100 ms, collecting frame intervals and the worst
 * A/V sync. Once per 500 ms step it applies the requested disturbances in a fixed cycle. Drawn and
 * dropped frame counters are read as baselines first and subtracted at the end. The totals become
 * a text report with a pass or fail verdict.
 */
package com.melderia.desktop

import com.melderia.player.desktop.MpvCore
import com.melderia.player.desktop.VideoRenderer

import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/**
 * Plays for [BenchmarkOptions.seconds] (or until [ended]) while sampling the renderer's frame intervals,
 * libmpv's dropped frames and A/V sync, and every half second applies the disturbances [options] ask for.
 * It passes when frames were drawn and both dropped frames and intervals longer than two video frames
 * stay within 2% of the frames the video has in the measured time.
 */
internal suspend fun measure(
    core: MpvCore,
    renderer: VideoRenderer,
    options: BenchmarkOptions,
    overlay: (String?) -> Unit,
    resize: (Int, Int) -> Unit,
    togglePanel: () -> Unit,
    focus: (Boolean) -> Unit,
    minimized: AtomicInteger,
    ended: CompletableDeferred<Unit>,
): Report {
    fun number(name: String) = core.getProperty(name)?.toDoubleOrNull()
    fun dropped() = (number("frame-drop-count") ?: 0.0) + (number("decoder-frame-drop-count") ?: 0.0)
    // When the container reports no positive frame rate, 30 fps is assumed, which makes a frame
    // 33.3 ms.
    val videoFps = number("container-fps")?.takeIf { it > 0 } ?: 30.0
    val frameMs = 1000 / videoFps
    val drops0 = dropped()
    val frames0 = renderer.framesDrawn
    // Discards intervals gathered before the run, so only measured frames are counted.
    renderer.takeIntervalsMs()
    val minimized0 = minimized.get()
    val intervals = ArrayList<Double>()
    var worstSync = 0.0
    var seekGap = false
    var (resizes, seeks, overlays, focusChanges, panelToggles) = IntArray(5)
    val start = System.nanoTime()
    var step = 0
    while (true) {
        delay(100)
        val fresh = renderer.takeIntervalsMs()
        // The gap a seek itself makes is not a stutter: the first interval after one is left out.
        intervals += if (seekGap && fresh.isNotEmpty()) fresh.drop(1).also { seekGap = false } else fresh
        // avsync is in seconds; the report multiplies the worst value by 1000 to show
        // milliseconds.
        number("avsync")?.let { worstSync = max(worstSync, abs(it)) }
        val elapsedMs = (System.nanoTime() - start) / 1e6
        if (elapsedMs >= options.seconds * 1000 || ended.isCompleted) break
        // Step n fires once elapsed time reaches n times 500 ms. At 520 ms, step is 0, the check
        // against 500 passes, and step 1 runs.
        if (elapsedMs < (step + 1) * 500) continue
        step++
        if (options.overlays) {
            // Odd steps show a numbered overlay and even steps clear it.
            overlay(if (step % 2 == 1) "Benchmark overlay ${++overlays}" else null)
        }
        if (options.resize) {
            if (step % 2 == 1) resize(960, 540) else resize(1280, 720)
            resizes++
        }
        if (options.focusChanges) {
            focus(step % 2 == 1)
            focusChanges++
        }
        // Seeks fall on steps 1, 5, 9 and panel toggles on steps 2, 6, 10, so the two never share
        // a step.
        if (options.seek && step % 4 == 1) {
            core.command(arrayOf("seek", "-1", "relative"))
            seeks++
            seekGap = true
        }
        if (step % 4 == 2) {
            togglePanel()
            panelToggles++
        }
    }
    val seconds = (System.nanoTime() - start) / 1e9
    val frames = renderer.framesDrawn - frames0
    // Both drop counters are summed, and a missing property counts as 0.
    val drops = (dropped() - drops0).toLong()
    val sorted = intervals.sorted()
    val longest = sorted.lastOrNull() ?: 0.0
    // Nearest-rank percentile: with 40 intervals the index is ceil(38) - 1 = 37.
    val p95 = if (sorted.isEmpty()) 0.0 else sorted[ceil(sorted.size * 0.95).toInt() - 1]
    val long = sorted.count { it > 2 * frameMs }
    // The allowance is 2% of the expected frames, so 10 s at 24 fps allows 4.8 drops and 4.8 long
    // intervals.
    val allowed = 0.02 * videoFps * seconds
    val passed = frames > 0 && drops <= allowed && long <= allowed
    val text = """
        |Measured: %.1f s%s
        |Frames drawn: $frames
        |Frames per second: %.2f (video %.3f)
        |Longest interval: %.1f ms (%.1f frames)
        |95th percentile interval: %.1f ms
        |Intervals over two frames (%.1f ms): $long
        |Dropped frames: $drops
        |Worst A/V sync: %.1f ms
        |Resizes: $resizes
        |Seeks: $seeks
        |Overlays shown: $overlays
        |Focus changes: $focusChanges
        |Panel toggles: $panelToggles
        |Minimizes: ${minimized.get() - minimized0}
        |Verdict: ${if (passed) "PASSED" else "FAILED"} (needs frames drawn, and dropped frames and intervals over two frames each at most %.1f, 2%% of the video's frames in the measured time)
    """.trimMargin().format(
        Locale.ROOT,
        seconds, if (ended.isCompleted) " (file ended)" else "", frames / seconds, videoFps,
        longest, longest / frameMs, p95, 2 * frameMs, worstSync * 1000, allowed,
    )
    return Report(text, passed)
}
