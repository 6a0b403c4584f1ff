package com.melderia.update

/** A failed update as recorded by the updater scripts or the app: the version, stage, exit code and detail. */
data class UpdateFailure(
    val version: String?,
    val stage: String,
    val exitCode: Int?,
    val detail: String?,
)
