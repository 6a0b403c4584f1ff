package com.melderia.desktop

/**
 * Record of a failed install: the version, the installer's exit code and detail when known, and the stage that
 * failed.
 */
data class FailedInstallSignal(
    val version: String,
    val exitCode: Int? = null,
    val detail: String? = null,
    /** Stage that failed; "install" by default. */
    val stage: String = "install",
)
