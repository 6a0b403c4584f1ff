package com.melderia.local

import com.melderia.media.StoredSeekFrames
import java.util.concurrent.ConcurrentHashMap

/** The seek previews servers offered, per stream uri. */
object SeekOffers {
    private val offers = ConcurrentHashMap<String, StoredSeekFrames>()

    fun offer(uri: String, frames: StoredSeekFrames) {
        offers[uri] = frames
    }

    fun of(uri: String): StoredSeekFrames? = offers[uri]

    fun drop(uri: String) {
        offers.remove(uri)
    }
}
