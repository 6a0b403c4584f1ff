package com.melderia.local

/** Gives frames for the seek bar's preview. */
interface SeekFrames {
    /** Frees what the frames held. */
    fun release() {}

    companion object {
        /** True when [target] is a local file a frame can be taken from. */
        fun canPreview(target: String): Boolean =
            target.startsWith("file:") && runCatching { FileLocalLibrary.pathOf(target).toFile().isFile }.getOrDefault(false)
    }
}
