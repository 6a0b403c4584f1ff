package com.melderia.desktop

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData

import com.melderia.AppContainer
import com.melderia.local.FileLocalLibrary
import com.melderia.media.ExternalSubtitle
import com.melderia.media.sidecarLanguage
import com.melderia.ui.mobile.DesktopDialogs

import java.net.URI
import java.nio.file.Paths

// ─── File drop ──────────────────────────────────────────────────────────────
//
// Files dragged onto the window: videos go to the player via openFiles,
// subtitles land as external subs (sidecars of the first dropped video when
// there is one).
internal class FileDropTarget(
    private val container: AppContainer,
    private val toPlaylist: () -> Boolean,
) : DragAndDropTarget {
    override fun onDrop(event: DragAndDropEvent): Boolean {
        // A drag carrying no file list yields an empty list, and the drop then returns false.
        val files = (event.dragData() as? DragData.FilesList)?.readFiles().orEmpty()
            .mapNotNull { runCatching { Paths.get(URI(it)).toFile() }.getOrNull() } // file:// URIs
        val (videos, subtitles) = files.splitDropped()
        // Sidecars are attached to the first video found among the dropped files.
        val playing = videos.flatMap { file ->
            DesktopDialogs.videosIn(file.toPath())
        }.firstOrNull()
        // The title is the file name without its extension, and the language comes from the file
        // name.
        val sidecars = subtitles.map { f ->
            ExternalSubtitle(FileLocalLibrary.uriOf(f.toPath()), f.nameWithoutExtension, f.name.sidecarLanguage())
        }
        // The sidecars are stored for that video's URI before openFiles is called.
        playing?.let { container.playlist.rememberSidecars(FileLocalLibrary.uriOf(it), sidecars) }
        container.openFiles(videos, toPlaylist())
        // Нет видео, на которое цеплять, — добавляем сабы напрямую к текущему медиа.
        if (playing == null) {
            sidecars.forEach { container.playlist.addExternalSubtitle(it.url, it.title, it.language) }
        }
        // True whenever any URI resolved to a file, even when none was a video or subtitle.
        return files.isNotEmpty()
    }
}
