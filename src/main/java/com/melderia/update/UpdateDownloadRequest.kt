package com.melderia.update

import okhttp3.Request

/**
 * The request for an update asset. It asks for the bytes unencoded: with transparent gzip OkHttp drops the length,
 * and the download could show no progress.
 */
fun updateDownloadRequest(url: String): Request =
    Request.Builder().url(url).header("Accept-Encoding", "identity").build()

/**
 * Reports the fraction [done] of [total] bytes when its whole percent differs from [lastPct], and returns the percent
 * now shown. An unknown total (zero or less) reports nothing.
 */
fun reportByteProgress(done: Long, total: Long, lastPct: Int, progress: (Float) -> Unit): Int {
    if (total <= 0) return lastPct
    val pct = (done * 100 / total).toInt().coerceIn(0, 100)
    if (pct != lastPct) progress(done.coerceAtMost(total).toFloat() / total)
    return pct
}
