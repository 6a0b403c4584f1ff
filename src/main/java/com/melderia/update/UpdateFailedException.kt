package com.melderia.update

/** An update step that failed: the [stage] ("download", "validate", "launch", ...), a detail and the exit code when known. */
class UpdateFailedException(
    val stage: String,
    val detail: String?,
    val exitCode: Int? = null,
) : Exception(detail ?: "the update failed at stage $stage")
