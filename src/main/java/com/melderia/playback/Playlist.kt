package com.melderia.playback

import com.melderia.local.FileLocalLibrary
import com.melderia.media.ExternalSubtitle
import com.melderia.player.desktop.MpvCore
import com.melderia.player.desktop.MpvEvent
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** One file of the playlist. */
data class PlaylistEntry(val uri: String, val title: String)

/**
 * What plays and what comes next, kept in mpv's own playlist; also whether the player screen or the
 * room is shown. Sidecar subtitles remembered for a video are added when it loads.
 */
class Playlist(private val core: MpvCore) {
    private val mutableEntries = MutableStateFlow<List<PlaylistEntry>>(emptyList())
    val entries: StateFlow<List<PlaylistEntry>> = mutableEntries.asStateFlow()
    private val mutableNowPlaying = MutableStateFlow<PlaylistEntry?>(null)
    val nowPlaying: StateFlow<PlaylistEntry?> = mutableNowPlaying.asStateFlow()
    private val mutablePlayerShown = MutableStateFlow(false)
    val playerShown: StateFlow<Boolean> = mutablePlayerShown.asStateFlow()
    private val sidecars = ConcurrentHashMap<String, List<ExternalSubtitle>>()

    init {
        core.observe("path") { path ->
            val uri = path?.let { runCatching { FileLocalLibrary.uriOf(Path.of(it)) }.getOrDefault(it) }
            mutableNowPlaying.value = uri?.let { u -> entries.value.firstOrNull { it.uri == u } ?: PlaylistEntry(u, path.substringAfterLast('/').substringBeforeLast('.')) }
        }
        core.onEvent { event ->
            if (event == MpvEvent.FileLoaded) nowPlaying.value?.let { entry ->
                sidecars[entry.uri]?.forEach { core.command(arrayOf("sub-add", localOrUrl(it.url), "select", it.title, it.language.orEmpty())) }
            }
        }
    }

    /** Plays [videos] now, or adds them after what is queued when [toPlaylist]. */
    fun open(videos: List<Path>, toPlaylist: Boolean) {
        val added = videos.map { PlaylistEntry(FileLocalLibrary.uriOf(it), it.fileName.toString().substringBeforeLast('.')) }
        if (added.isEmpty()) return
        mutableEntries.update { if (toPlaylist) it + added else added }
        added.forEachIndexed { i, entry ->
            val mode = if (toPlaylist || i > 0) "append-play" else "replace"
            core.command(arrayOf("loadfile", FileLocalLibrary.pathOf(entry.uri).toString(), mode))
        }
    }

    fun showPlayer() {
        mutablePlayerShown.value = true
    }

    fun showRoom() {
        mutablePlayerShown.value = false
    }

    /** Subtitles to add to [videoUri] whenever it loads. */
    fun rememberSidecars(videoUri: String, sidecars: List<ExternalSubtitle>) {
        if (sidecars.isNotEmpty()) this.sidecars[videoUri] = sidecars
    }

    /** Adds a subtitle to what plays now and selects it. */
    fun addExternalSubtitle(url: String, title: String, language: String?) {
        core.command(arrayOf("sub-add", localOrUrl(url), "select", title, language.orEmpty()))
    }

    private fun localOrUrl(url: String) = if (url.startsWith("file:")) FileLocalLibrary.pathOf(url).toString() else url
}
