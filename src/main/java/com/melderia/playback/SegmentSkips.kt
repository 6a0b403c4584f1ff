package com.melderia.playback

import com.melderia.player.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The playing file's skippable segments: chapters whose titles name an opening or an ending.
 * [prompt] holds the one the position is in; [skip] jumps to its end.
 */
class SegmentSkips(private val player: Player, scope: CoroutineScope) {
    private class Chapter(val title: String, val start: Double, val next: Double?)

    private val chapters = MutableStateFlow(emptyList<Chapter>())
    private val mutablePrompt = MutableStateFlow<SkipSegment?>(null)
    val prompt: StateFlow<SkipSegment?> = mutablePrompt.asStateFlow()
    // The segment skipped last is not offered again while the position stays in it, as on the last
    // frame of a file that an ending runs to.
    @Volatile private var skipped: SkipSegment? = null

    init {
        player.core.observe("chapter-list") { chapters.value = readChapters() }
        // The chapters may arrive after the position has settled (paused), so both are followed.
        scope.launch {
            combine(player.state, chapters, ::Pair).collect { (state, list) ->
                val inside = if (!state.fileLoaded) null else list.firstNotNullOfOrNull { c ->
                    val end = c.next ?: state.duration
                    SkipSegment(c.title, c.start, end).takeIf { state.position >= c.start && state.position < end }
                }
                skipped = skipped?.takeIf { state.fileLoaded && state.position >= it.start && state.position <= it.end }
                mutablePrompt.value = inside.takeIf { it != skipped }
            }
        }
    }

    /** Seeks to the end of the segment the prompt shows. */
    fun skip() {
        val segment = prompt.value ?: return
        skipped = segment
        mutablePrompt.value = null
        player.seek(segment.end)
    }

    private fun readChapters(): List<Chapter> {
        val core = player.core
        val count = core.getProperty("chapter-list/count")?.toIntOrNull() ?: 0
        val all = (0 until count).map { i ->
            (core.getProperty("chapter-list/$i/title") ?: "") to (core.getProperty("chapter-list/$i/time")?.toDoubleOrNull() ?: 0.0)
        }
        return all.mapIndexedNotNull { i, (title, start) ->
            Chapter(title, start, all.getOrNull(i + 1)?.second).takeIf { SKIPPABLE.containsMatchIn(title) }
        }
    }

    private companion object {
        val SKIPPABLE = Regex("""\b(NC)?(OP|ED)\d*\b|(?i)\b(opening|ending|intro|outro|credits)\b""")
    }
}
