package com.melderia.media

/** Seek previews a media server keeps for a stream. */
sealed class StoredSeekFrames {
    /** Jellyfin trickplay: tile sheets; [sheetUrl] has `{sheet}` where the sheet number goes. */
    data class Jellyfin(val set: TrickplaySet, private val sheetUrlTemplate: String) : StoredSeekFrames() {
        fun sheetUrl(sheet: Int): String = sheetUrlTemplate.replace("{sheet}", sheet.toString())
    }

    /** Plex: one jpeg per time; the template has `{ms}` where the position in milliseconds goes. */
    data class Plex(private val jpegUrlTemplate: String) : StoredSeekFrames() {
        fun jpegUrl(seconds: Double): String = jpegUrlTemplate.replace("{ms}", (seconds * 1000).toLong().toString())
    }
}
