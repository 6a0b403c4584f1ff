package com.melderia.desktop

import java.io.File

/**
 * What the user picked on the setup wizard.
 */
data class SetupChoices(
    val directory: File,
    val desktopShortcut: Boolean,
    val startMenuShortcut: Boolean,
    val videoFiles: Boolean,
    val launchWhenFinished: Boolean,
)
