package com.melderia.update

/** One platform's asset of a release: where to download it and its SHA-256, plus the Windows setup EXE when listed. */
data class Update(
    val version: String,
    val downloadUrl: String,
    val sha256: String?,
    val setupUrl: String? = null,
    val setupSha256: String? = null,
)
