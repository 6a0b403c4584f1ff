/*
 * Runs the start-time update flow synchronously, before any window. A failure left by an earlier
 * install is reported once and cleared; then an enabled release build checks its update source.
 * Store installs get only a pointer to their store, and download-page installs without an updater
 * get a link. Those with an updater download in a small window. A finished download hands off to
 * the updater and exits; any failure other than a skip is printed and written for the next start.
 * The notices list collects every line the room screen shows.
 */
package com.melderia.desktop

import com.melderia.update.Update
import com.melderia.update.UpdateFailure
import com.melderia.update.UpdateInstaller
import com.melderia.update.parseUpdateFailure
import kotlin.system.exitProcess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * The update step of the start, before the main window: tells a failure an earlier attempt left (once), then, when
 * `melderia.updateUrl` is set and this is not a `dev` build, fetches the latest release for this install. A newer
 * release is downloaded in the launch update window where this install has an updater (on success the app exits
 * and the updater installs and relaunches); otherwise it is told. Returns the lines the room screen shows.
 */
internal fun updateAtStart(args: List<String>): List<String> {
    val notices = mutableListOf<String>()
    val signal = System.getenv(FAILED_INSTALL)
    val pending = loadPendingUpdateFailure(signal)
    // The saved failure is cleared right after reading, so its notice appears on one start only.
    if (pending != null) {
        parseUpdateFailure(pending)?.let { notices += failureNotice(it) }
        clearPendingUpdateFailure()
    }
    if (System.getProperty("melderia.updateUrl").isNullOrBlank() || APP_VERSION == "dev") return notices
    // The version whose install just failed is not offered again on this start.
    val failedVersions = setOfNotNull(parseFailedInstall(signal)?.version, parseFailedInstall(pending)?.version)
    val source = runCatching { updateSource(args = args) }.getOrElse {
        System.err.println("Update check skipped: ${it.message}")
        return notices
    }
    if (source is UpdateSource.Store) {
        val store = source.store
        notices += listOfNotNull("MeldeRia updates through ${store.name}.", store.pageUrl, store.command?.let { "Update with: $it" })
            .joinToString(" ")
        return notices
    }
    val update = runCatching { runBlocking { fetchLatestUpdate(source) } }.getOrElse {
        System.err.println("Update check failed: ${it.message}")
        return notices
    }
    // An update is offered only when strictly newer and not a version that just failed; 1.4 is not
    // newer than 1.4.0.
    if (!isNewerVersion(update.version, APP_VERSION) || update.version in failedVersions) return notices
    // Without an updater, only a link to the download is returned.
    val updater = (source as UpdateSource.DownloadPage).updater
        ?: return notices + "MeldeRia ${update.version} is out: ${update.downloadUrl}"
    val error = downloadInWindow(update, updater, LaunchUpdateWindow()) ?: run {
        // A finished download schedules the install after exit and exits with 0. If scheduling
        // throws, that exception becomes the error.
        runCatching { updater.installAfterExit(relaunch = true) }.exceptionOrNull() ?: exitProcess(0)
    }
    // A CancellationException means the user skipped, which is not recorded as a failure.
    if (error !is CancellationException) {
        System.err.println("Update to ${update.version} failed: ${error.message}")
        // Told at the next start; a failure file that cannot be written must not stop this one.
        runCatching { writeUpdateFailure(failureFromHelperStart(update.version, error)) }
    }
    return notices
}

/** Downloads [update] while [ui] shows it; null when it is done, the error otherwise (a CancellationException on Skip). */
private fun downloadInWindow(update: Update, updater: UpdateInstaller, ui: LaunchUpdateUi): Throwable? = runBlocking {
    // The error is returned, not thrown, so a failed download does not fail this runBlocking as well.
    val download = async(Dispatchers.IO) { runCatching { updater.download(update) { ui.progress(it) } }.exceptionOrNull() }
    // Skip cancels the download, which makes await throw the CancellationException that is
    // returned as the error.
    ui.show(update) { download.cancel() }
    try {
        download.await()
    } catch (e: CancellationException) {
        e
    } finally {
        // The window closes whether the download finished, failed or was skipped.
        ui.close()
    }
}

private fun failureNotice(failure: UpdateFailure): String {
    // With version 2.1, stage 3, exit 2 and no detail, the notice reads "The update to 2.1 failed
    // (stage 3, exit 2)."
    val what = listOfNotNull("stage ${failure.stage}", failure.exitCode?.let { "exit $it" }).joinToString(", ")
    val version = failure.version?.let { "The update to $it" } ?: "An update"
    return "$version failed ($what)" + (failure.detail?.let { ": $it" } ?: ".")
}

/** Whether dotted version [candidate] is above [current]; each part's leading digits count, missing parts are 0. */
private fun isNewerVersion(candidate: String, current: String): Boolean {
    // Each part keeps only its leading digits: 1.10.0-beta gives [1, 10, 0], and a part like x
    // gives 0.
    fun parts(v: String) = v.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val a = parts(candidate)
    val b = parts(current)
    // Parts are compared left to right with missing ones as 0, so 1.10 beats 1.9 and 2.0 equals 2.
    for (i in 0 until maxOf(a.size, b.size)) {
        val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
        if (diff != 0) return diff > 0
    }
    return false
}
