/*
 * Describes the window shown during a start-time update download: it is shown with a skip
 * callback, fed progress, then closed.
 */
package com.melderia.desktop

import com.melderia.update.Update

/** What the start shows while an update downloads before the main window. */
internal interface LaunchUpdateUi {
    /** Shows [update]; [skip] is called when the user declines it. */
    fun show(update: Update, skip: () -> Unit)

    /** The fraction downloaded, or null when it is unknown. */
    fun progress(fraction: Float?)

    fun close()
}
