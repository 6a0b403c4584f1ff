package com.melderia.media

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The one HTTP client the app shares; callers derive theirs with `newBuilder()`. */
object SharedHttp {
    val base: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
}
