package com.melderia.desktop

import com.melderia.player.desktop.MpvCore

/** libmpv's own version banner (its `mpv-version` property), e.g. "mpv 0.35.1". */
fun libmpvVersion(): String =
    MpvCore(mapOf("vo" to "null")).use { it.getProperty("mpv-version") } ?: "unknown"
