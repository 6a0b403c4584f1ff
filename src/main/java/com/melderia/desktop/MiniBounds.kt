package com.melderia.desktop

/** Where the mini player was last: its top-left and width (its height follows the video). */
data class MiniBounds(val x: Int, val y: Int, val width: Int)
