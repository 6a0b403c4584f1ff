/*
 * Lets mpv's image output write one scaled JPEG into a temporary folder, waits up to 30 seconds
 * for the file to end, then moves the first non-empty JPEG to out. The folder is removed whatever
 * happens.
 */
package com.melderia.player.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Takes single frames from a file or stream with a libmpv handle of its own. */
object MpvFrameGrabber {
    /** Writes the frame at [at] seconds of [path], [width] pixels wide, to [out] as JPEG; false when it could not. */
    fun grab(path: String, width: Int, out: File, at: String): Boolean {
        val dir = Files.createTempDirectory("melderia-frame").toFile()
        try {
            val options = mapOf(
                "vo" to "image",
                "vo-image-format" to "jpg",
                "vo-image-outdir" to dir.absolutePath,
                "vf" to "lavfi=[scale=$width:-2]",
                "frames" to "1",
                "start" to at,
                "hr-seek" to "yes",
                "aid" to "no",
                "sid" to "no",
                "ao" to "null",
                "osd-level" to "0",
            )
            val deadline = System.currentTimeMillis() + 30_000
            MpvCore(options).use { core ->
                core.loadAndAwait(path, { it is MpvEvent.EndFile }) { System.currentTimeMillis() < deadline }
            }
            // Success is judged by the image on disk, not by how playback ended, so a timeout
            // after the frame was written still counts.
            val jpeg = dir.listFiles()?.firstOrNull { it.extension == "jpg" && it.length() > 0 } ?: return false
            Files.move(jpeg.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING)
            return true
        } catch (_: Exception) {
            return false
        } finally {
            dir.deleteRecursively()
        }
    }
}
