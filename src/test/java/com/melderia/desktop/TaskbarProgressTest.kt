/*
 * Plays the sample on a headless MpvCore, with null video and audio outputs, and checks
 * taskbarProgress against each stage of the player state. Before loading it gives null, while
 * playing a percentage of position over duration, when paused the same with paused set, and at end
 * of file null again.
 */
package com.melderia.desktop

import com.melderia.player.Player
import com.melderia.player.desktop.MpvCore
import java.io.File
import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class TaskbarProgressTest {
    @Test
    fun followsThePlayerWhileTheSamplePlays() = runBlocking {
        // use closes the core when the test ends, even on failure.
        MpvCore(mapOf("vo" to "null", "ao" to "null")).use { core ->
            val player = Player(core)
            assertNull(taskbarProgress(player.state.value), "nothing loaded")
            core.command(arrayOf("loadfile", File(javaClass.getResource("/sample.mkv")!!.toURI()).path))
            val playing = withTimeout(10_000) { player.state.first { it.fileLoaded && it.position > 1.0 } }
            assertEquals(4.0, playing.duration, 0.1)
            assertEquals(16.0 / 9, playing.displayAspect, 0.01)
            // Progress is position / duration × 100 rounded to a whole percent; at 2.0 s of 4.0
            // that is 50.
            assertEquals(TaskbarProgress((playing.position / playing.duration * 100).roundToInt(), false), taskbarProgress(playing))
            player.paused = true
            val paused = withTimeout(5_000) { player.state.first { it.paused } }
            assertEquals(true, taskbarProgress(paused)?.paused)
            // Seeking to 3.5 s leaves half a second, so end of file arrives soon after unpausing.
            player.seek(3.5)
            player.paused = false
            val ended = withTimeout(10_000) { player.state.first { it.eofReached } }
            assertNull(taskbarProgress(ended), "the end clears the bar")
        }
    }
}
