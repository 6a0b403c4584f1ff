package com.melderia.media

/** Where one preview lies: sheet number and the tile's rectangle on it. */
data class TrickplayTile(val sheet: Int, val x: Int, val y: Int, val width: Int, val height: Int)

/** The tile shown at [seconds]; null outside the set. */
fun TrickplaySet.trickplayTile(seconds: Double): TrickplayTile? {
    if (seconds < 0 || intervalMs <= 0 || tilesPerRow <= 0 || tilesPerColumn <= 0) return null
    val index = (seconds * 1000 / intervalMs).toInt()
    if (index >= tileCount) return null
    val perSheet = tilesPerRow * tilesPerColumn
    val onSheet = index % perSheet
    return TrickplayTile(
        index / perSheet,
        onSheet % tilesPerRow * tileWidth,
        onSheet / tilesPerRow * tileHeight,
        tileWidth,
        tileHeight,
    )
}
