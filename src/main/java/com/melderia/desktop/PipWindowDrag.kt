package com.melderia.desktop

import com.melderia.ui.mobile.PipDrag
import com.melderia.ui.mobile.PipScreenPointer

/**
 * Transient drag state of the mini-player window (not part of persisted geometry).
 */
internal class PipWindowDrag {
    /**
     * Each start pointer is paired with its anchor. A null value means nothing is recorded for
     * that gesture.
     */
    var moveStart: PipScreenPointer? = null
    var moveAnchor: PipDrag.MoveAnchor? = null
    var resizeStart: PipScreenPointer? = null
    var resizeAnchor: PipResizeAnchor? = null
}
