package com.melderia.desktop

import java.io.File

/**
 * An install of the app located by discovery, with the signals it was recognized from.
 */
data class DiscoveredInstall(
    /** Best-guess install directory, or null when only shortcuts prove it. */
    val directory: File?,
    val desktopShortcut: Boolean,
    val startMenuShortcut: Boolean,
    /** Video/playlist file associations that point at our launcher. */
    val videoFiles: Boolean,
    val msiProductCodes: List<String>,
    /**
     * True when this looks like an install the app previously set up itself, as opposed to a copy some other
     * user or installer put on the machine.
     */
    val managedByUs: Boolean,
)
