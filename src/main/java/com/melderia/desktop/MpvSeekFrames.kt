/*
 * Produces seek-preview thumbnails for a media uri as Compose bitmaps. frame first tries
 * serverFrame, which looks up a server offer through SeekOffers: Jellyfin tiles are cropped out of
 * a trickplay sheet held in a four-entry cache, and Plex jpegs are decoded whole. Without a server
 * frame, mpv writes a jpeg into a temp file that is decoded and then deleted. Failures end in
 * null.
 */
package com.melderia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.melderia.local.FileLocalLibrary
import com.melderia.local.SeekFrames
import com.melderia.local.SeekOffers
import com.melderia.local.fetchPreview
import com.melderia.local.previewTarget
import com.melderia.media.StoredSeekFrames
import com.melderia.media.TrickplayTile
import com.melderia.media.trickplayTile
import com.melderia.player.desktop.MpvFrameGrabber
import org.jetbrains.skia.Image

/**
 * seek-кадры: серверные (Jellyfin trickplay-лист / Plex jpeg) либо снятые mpv
 * с локального файла или http-потока.
 */
object MpvSeekFrames : SeekFrames {
    // последние 4 trickplay-листа (LRU по доступу), чтобы кадры с одного листа не качать заново
    private val sheets = object : LinkedHashMap<String, ByteArray>(4, 0.75f, true) {
        // Access order (third constructor argument true) makes reads count as use, so putting a
        // fifth sheet evicts the one read or stored longest ago.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean = size > 4
    }

    /**
     * кадр при [seconds] шириной [width]: сначала с сервера, иначе через mpv.
     */
    fun frame(uri: String, seconds: Double, width: Int): ImageBitmap? {
        serverFrame(uri, seconds)?.let { return it }
        val target = previewTarget(uri)
        // Local files go to mpv as a filesystem path and http(s) streams as the url itself;
        // anything else returns null before a temp file exists.
        val pathArg = when {
            SeekFrames.canPreview(target) -> FileLocalLibrary.pathOf(target).toString()
            target.startsWith("http://") || target.startsWith("https://") -> target
            else -> return null
        }
        val tmp = java.io.File.createTempFile("melderia-seek", ".jpg")
        return try {
            // Locale.ROOT keeps a dot as the decimal separator: 12.34567 becomes "12.346" and a
            // negative time becomes "0.000".
            val at = String.format(java.util.Locale.ROOT, "%.3f", seconds.coerceAtLeast(0.0))
            if (!MpvFrameGrabber.grab(pathArg, width, tmp, at)) return null
            Image.makeFromEncoded(tmp.readBytes()).toComposeImageBitmap()
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every exit, including the early return when grab fails.
            tmp.delete()
        }
    }

    /** кадр из серверных превью (trickplay-лист или jpeg); null — спросить mpv. */
    private fun serverFrame(uri: String, seconds: Double): ImageBitmap? = when (val offer = SeekOffers.of(uri)) {
        null -> null
        is StoredSeekFrames.Jellyfin -> {
            val tile = offer.set.trickplayTile(seconds) ?: return null
            // Keyed by sheet url; only a successful fetch is cached, so a null result is fetched
            // again on the next call.
            val sheet = sheets[offer.sheetUrl(tile.sheet)] ?: offer.sheetUrl(tile.sheet).fetchPreview()
                ?.also { sheets[offer.sheetUrl(tile.sheet)] = it }
            sheet?.let { crop(it, tile) }
        }
        is StoredSeekFrames.Plex -> {
            val bytes = offer.jpegUrl(seconds).fetchPreview()
            if (bytes == null) {
                // A failed jpeg fetch drops the stored offer for this uri.
                SeekOffers.drop(uri)
                null
            } else {
                runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
            }
        }
    }

    /** вырезать тайл [tile] из trickplay-листа через skia. */
    private fun crop(sheet: ByteArray, tile: TrickplayTile): ImageBitmap? = runCatching {
        val image = Image.makeFromEncoded(sheet)
        val x = tile.x.coerceIn(0, (image.width - 1).coerceAtLeast(0))
        val y = tile.y.coerceIn(0, (image.height - 1).coerceAtLeast(0))
        // Clamps the tile to the sheet: a tile at x=300 with width 64 on a 320-wide sheet is cut
        // to width 20.
        val w = tile.width.coerceAtMost(image.width - x).coerceAtLeast(1)
        val h = tile.height.coerceAtMost(image.height - y).coerceAtLeast(1)
        val surface = org.jetbrains.skia.Surface.makeRasterN32Premul(w, h)
        // Copies the source rectangle to the surface origin at the same size, so nothing is
        // scaled.
        surface.canvas.drawImageRect(
            image,
            org.jetbrains.skia.Rect.makeXYWH(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat()),
            org.jetbrains.skia.Rect.makeWH(w.toFloat(), h.toFloat()),
            org.jetbrains.skia.SamplingMode.LINEAR,
            null,
            true,
        )
        surface.makeImageSnapshot().toComposeImageBitmap()
    }.getOrNull()
}
