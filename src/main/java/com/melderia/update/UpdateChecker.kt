package com.melderia.update

import java.io.StringReader
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the release list at the system property `melderia.updateUrl`: a properties file with `version` and, per
 * platform, `<platform>.url`, `<platform>.sha256` and optionally `<platform>.setupUrl` / `<platform>.setupSha256`.
 * Relative URLs resolve against the list's own URL.
 */
class UpdateChecker(private val client: OkHttpClient) {

    /** The release's asset for [platform], or a failure saying why there is none. */
    suspend fun fetch(platform: String, currentVersion: String): Result<Update> = withContext(Dispatchers.IO) {
        runCatching {
            val listUrl = System.getProperty("melderia.updateUrl")?.takeIf { it.isNotBlank() }
                ?: throw UpdateFailedException("check", "melderia.updateUrl is not set")
            val base = listUrl.toHttpUrl()
            val request = Request.Builder().url(base).header("User-Agent", "MeldeRia/$currentVersion").build()
            val text = client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw UpdateFailedException("check", "the release list answered HTTP ${response.code}")
                }
                response.body?.string().orEmpty()
            }
            val list = Properties().apply { load(StringReader(text)) }
            fun value(key: String) = list.getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }
            fun url(key: String) = value(key)?.let { base.resolve(it)?.toString() ?: throw UpdateFailedException("check", "bad URL in $key: $it") }
            val version = value("version") ?: throw UpdateFailedException("check", "the release list names no version")
            val download = url("$platform.url")
                ?: throw UpdateFailedException("check", "release $version has no download for $platform")
            Update(version, download, value("$platform.sha256"), url("$platform.setupUrl"), value("$platform.setupSha256"))
        }
    }
}
