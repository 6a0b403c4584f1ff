/*
 * Expands a dropped path into videos to open. A plain path passes through whatever its extension.
 * A folder yields only its own regular files with a listed extension, matched case-insensitively
 * and sorted by path, without looking into subfolders.
 */
package com.melderia.ui.mobile

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/** File choices of the desktop app. */
object DesktopDialogs {
    val VIDEO_EXTENSIONS = setOf("mkv", "mp4", "m4v", "avi", "webm", "mov", "wmv", "flv", "ts", "m2ts", "mpg", "mpeg", "ogv")

    /** The videos a dropped [path] stands for: itself, or the videos in a folder, by name. */
    fun videosIn(path: Path): List<Path> =
        if (!path.isDirectory()) listOf(path)
        else Files.list(path).use { files ->
            files.filter { it.isRegularFile() && it.extension.lowercase() in VIDEO_EXTENSIONS }.sorted().toList()
        }
}
