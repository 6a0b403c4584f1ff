package com.melderia.local

import com.melderia.media.StoredSeekFrames
import java.util.concurrent.ConcurrentHashMap

/** The seek previews servers offered, per stream uri. */
object SeekOffers {
    private val offers = ConcurrentHashMap<String, StoredSeekFrames>()

    fun of(uri: String): StoredSeekFrames? = offers[uri]

    fun drop(uri: String) {
        offers.remove(uri)
    }
}
