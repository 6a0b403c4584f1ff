package com.melderia.desktop

import com.melderia.ui.mobile.PipMonitor

/**
 * Session-scoped resize + monitor anchor.
 */
internal data class PipResizeAnchor(
    val deviceX: Int,
    val deviceY: Int,
    val userWidth: Int,
    val monitor: PipMonitor,
)
