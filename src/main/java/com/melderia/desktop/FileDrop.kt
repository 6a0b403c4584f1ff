/*
 * Sorts dropped or command-line files by extension into videos and subtitle sidecars, and builds
 * the window's drop target.
 */
package com.melderia.desktop

import com.melderia.AppContainer
import com.melderia.ui.mobile.DesktopDialogs
import java.io.File

private val SUBTITLE_EXTENSIONS = setOf("srt", "ass", "ssa", "vtt", "sub", "sup")

/** The drop target of a window: dropped files play, or join the playlist when [toPlaylist] says so. */
internal fun fileDrop(container: AppContainer, toPlaylist: () -> Boolean) = FileDropTarget(container, toPlaylist)

/** Splits dropped files into videos (folders included) and subtitles; anything else is left out. */
internal fun List<File>.splitDropped(): Pair<List<File>, List<File>> {
    // Folders never count as subtitles but always count as videos. Extensions compare
    // case-insensitively, so Movie.SRT is a subtitle.
    val subtitles = filter { it.isFile && it.extension.lowercase() in SUBTITLE_EXTENSIONS }
    val videos = filter { it.isDirectory || it.extension.lowercase() in DesktopDialogs.VIDEO_EXTENSIONS }
    return videos to subtitles
}
