package com.melderia.media

/**
 * A Jellyfin trickplay set: one tile every [intervalMs], tiles of [tileWidth] x [tileHeight] laid out
 * [tilesPerRow] x [tilesPerColumn] on each sheet, [tileCount] tiles in all.
 */
data class TrickplaySet(
    val intervalMs: Long,
    val tileWidth: Int,
    val tileHeight: Int,
    val tilesPerRow: Int,
    val tilesPerColumn: Int,
    val tileCount: Int,
)
