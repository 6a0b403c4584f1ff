package com.melderia.playback

import com.melderia.player.Player
import com.melderia.player.desktop.MpvCore
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SegmentSkipsTest {
    @Test
    fun promptsInsideTheOpeningAndSkipsToItsEnd() = runBlocking {
        MpvCore(mapOf("vo" to "null", "ao" to "null", "pause" to "yes")).use { core ->
            val player = Player(core)
            val scope = CoroutineScope(Dispatchers.Default)
            val skips = SegmentSkips(player, scope)
            val controller = PlaybackController(player)
            assertFalse(controller.perform(PlaybackAction.PlayPause), "nothing loaded")
            core.command(arrayOf("loadfile", File(javaClass.getResource("/sample.mkv")!!.toURI()).path))
            val opening = withTimeout(10_000) { skips.prompt.first { it != null } }
            // The opus track's codec delay shifts mpv's timeline by a few milliseconds.
            assertEquals("Opening", opening?.title)
            assertEquals(2.0, opening!!.end, 0.02)
            assertFalse(controller.perform(PlaybackAction.NextFile), "no next file")
            skips.skip()
            withTimeout(5_000) { player.state.first { it.position >= opening.end } }
            assertEquals(null, withTimeout(5_000) { skips.prompt.first { it == null } }, "the episode is not skippable")
            scope.cancel()
        }
    }
}
