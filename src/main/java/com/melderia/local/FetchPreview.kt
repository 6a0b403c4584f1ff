package com.melderia.local

import com.melderia.media.SharedHttp
import okhttp3.Request

/** The bytes at this preview url; null when the fetch fails. */
fun String.fetchPreview(): ByteArray? = runCatching {
    SharedHttp.base.newCall(Request.Builder().url(this).build()).execute().use { response ->
        if (response.isSuccessful) response.body?.bytes() else null
    }
}.getOrNull()
