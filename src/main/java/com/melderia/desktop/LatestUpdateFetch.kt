package com.melderia.desktop

import com.melderia.media.SharedHttp
import com.melderia.update.Update
import com.melderia.update.UpdateChecker

import java.util.concurrent.TimeUnit

// Fetches the latest update for the download page's platform.
internal suspend fun fetchLatestUpdate(updateSource: UpdateSource): Update {
    // Any other UpdateSource throws ClassCastException here.
    val source = updateSource as UpdateSource.DownloadPage
    // newBuilder leaves the shared client's settings untouched.
    val shortTimeoutHttp = SharedHttp.base.newBuilder().callTimeout(5, TimeUnit.SECONDS).build() // 5 s call timeout
    // A failed check is thrown to the caller, not returned.
    return UpdateChecker(client = shortTimeoutHttp).fetch(source.platform, APP_VERSION).getOrThrow()
}
