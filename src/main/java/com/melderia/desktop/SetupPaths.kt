package com.melderia.desktop

import java.io.File

/**
 * Where the shortcuts go, and the default installation directory.
 */
data class SetupPaths(
    val desktopShortcut: File,
    val startMenuShortcut: File,
    val defaultDir: File,
)
