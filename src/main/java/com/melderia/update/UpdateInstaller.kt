package com.melderia.update

/** Downloads an update while the app runs and installs it once the app has exited. */
interface UpdateInstaller {
    /** Downloads and verifies [update], reporting the fraction done. */
    suspend fun download(update: Update, progress: (Float) -> Unit)

    /** Starts a detached helper that installs the download after this process exits, then relaunches when asked. */
    fun installAfterExit(relaunch: Boolean)
}
