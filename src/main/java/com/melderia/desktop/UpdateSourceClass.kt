package com.melderia.desktop

import com.melderia.update.StoreUpdates
import com.melderia.update.UpdateInstaller

// Where this install gets its updates. The file is not named UpdateSource.kt: that name holds updateSource() and the
// install probes.
sealed class UpdateSource {
    /** A direct install: the release asset for [platform], installed by [updater] when this install has one. */
    data class DownloadPage(val platform: String, val updater: UpdateInstaller?) : UpdateSource()

    /** An install that its store updates. */
    data class Store(val store: StoreUpdates) : UpdateSource()
}
