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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SegmentSkipsTest {
    @Test
    fun promptsInsideTheOpeningAndSkipsToItsEnd() = runBlocking {
        // The app keeps the file open at its end; here the second chapter is an ending that runs to it.
        val chapters = File.createTempFile("chapters", ".txt").apply { deleteOnExit() }
        chapters.writeText(";FFMETADATA1\n[CHAPTER]\nTIMEBASE=1/1000\nSTART=0\nEND=2000\ntitle=Opening\n[CHAPTER]\nTIMEBASE=1/1000\nSTART=2000\nEND=4000\ntitle=Ending\n")
        MpvCore(mapOf("vo" to "null", "ao" to "null", "pause" to "yes", "keep-open" to "yes", "chapters-file" to chapters.path)).use { core ->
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
            val ending = withTimeout(5_000) { skips.prompt.first { it != null } }!!
            assertEquals("Ending", ending.title)
            skips.skip()
            // Kept open, the player stops on the last frame, just before the ending's end.
            withTimeout(5_000) { player.state.first { it.position > ending.end - 0.2 } }
            delay(500)
            assertEquals(null, skips.prompt.value, "a skipped ending is not offered again at the end of the file")
            scope.cancel()
        }
    }
}
