package com.melderia.desktop

import com.melderia.media.SharedHttp
import com.melderia.update.Update
import com.melderia.update.UpdateFailedException
import com.melderia.update.UpdateFailure
import com.melderia.update.formatUpdateFailure
import com.melderia.update.mergeUpdateFailures
import com.melderia.update.parseUpdateFailure
import com.melderia.update.parseUpdateFailureFile
import com.melderia.update.redactUpdateText
import com.melderia.update.reportByteProgress
import com.melderia.update.updateDownloadRequest

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

// Marker that signals a failed install of an update.
const val FAILED_INSTALL = "MELDERIA_UPDATE_FAILED"

// Dedicated client for update downloads: the shared client with a 60-second read timeout.
val updateHttp: OkHttpClient by lazy {
    SharedHttp.base.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
}

// Parses a failed-install signal; null when it can't be parsed or names no version.
fun parseFailedInstall(raw: String?): FailedInstallSignal? {
    val failure = parseUpdateFailure(raw) ?: return null
    // A parsed failure without a version still counts as no signal.
    val version = failure.version ?: return null
    return FailedInstallSignal(version, failure.exitCode, failure.detail, failure.stage)
}

// A plain install failure without exit code or detail is written as the bare version.
fun formatFailedInstall(version: String, exitCode: Int? = null, detail: String? = null, stage: String = "install"): String {
    // With all defaults only the version is written, e.g. "1.2.0". An exit code, a non-blank
    // detail or any other stage goes through `formatUpdateFailure`.
    if (exitCode == null && detail.isNullOrBlank() && stage == "install") return version
    return formatUpdateFailure(UpdateFailure(version, stage, exitCode, detail))
}

// Where the reason for a failed install is persisted on each platform.
fun updateFailureFile(
    osName: String = System.getProperty("os.name") ?: "",
    env: (String) -> String? = System::getenv,
    home: String = System.getProperty("user.home") ?: "",
): File {
    val lower = osName.lowercase()
    return when {
        lower.startsWith("windows") -> {
            // A missing or blank LOCALAPPDATA falls back to <home>\AppData\Local.
            val local = env("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
                ?: File(home, "AppData${File.separator}Local").path
            File(local, "MeldeRia${File.separator}update-failure.txt")
        }
        lower.startsWith("mac") || lower.startsWith("darwin") ->
            File(home, "Library/Application Support/MeldeRia/update-failure.txt")
        else -> {
            val config = env("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
                ?: File(home, ".config").path
            File(config, "melderia${File.separator}update-failure.txt")
        }
    }
}

// Serializes a failure as key=value lines; the detail is redacted before it is stored.
fun formatFailureFile(failure: UpdateFailure): String = buildString {
    append("version=").append(failure.version ?: "").append('\n')
    // A blank stage is stored as "install". Null fields are written as empty values.
    append("stage=").append(failure.stage.ifBlank { "install" }).append('\n')
    append("exit=").append(failure.exitCode?.toString() ?: "").append('\n')
    append("detail=").append(failure.detail?.let(::redactUpdateText) ?: "").append('\n')
}

// Turns an error raised while starting the update helper into a failure record.
fun failureFromHelperStart(version: String, error: Throwable): UpdateFailure {
    // Errors of any other type fall back to stage "launch" and the error's own message.
    val failed = error as? UpdateFailedException
    return UpdateFailure(
        version,
        failed?.stage ?: "launch",
        failed?.exitCode,
        (failed?.detail ?: error.message)?.let(::redactUpdateText)?.takeIf { it.isNotEmpty() },
    )
}

fun writeUpdateFailure(failure: UpdateFailure, file: File = updateFailureFile()) {
    file.parentFile?.mkdirs()
    // `mkdirs` may fail silently. `writeText` then throws.
    file.writeText(formatFailureFile(failure))
}

fun readUpdateFailureFile(file: File = updateFailureFile()): UpdateFailure? =
    if (file.isFile) parseUpdateFailureFile(file.readText()) else null

// Merges the persisted failure, the one passed in [env] and the Windows status file into one message;
// unreadable files are ignored.
fun loadPendingUpdateFailure(env: String?, failureFile: File = updateFailureFile(), statusFile: File = updateStatusFile()): String? {
    val fromEnv = parseUpdateFailure(env)
    // A failure file that cannot be read is treated as absent rather than aborting the merge.
    val fromFile = runCatching { readUpdateFailureFile(failureFile) }.getOrNull()
    val status = runCatching {
        // An empty or whitespace-only status file counts as no status.
        if (statusFile.isFile) statusFile.readText().trim().ifEmpty { null } else null
    }.getOrNull()
    // A merge that formats to blank text yields null.
    return mergeUpdateFailures(fromFile, fromEnv, status)?.let(::formatUpdateFailure)?.ifBlank { null }
}

// Removes the persisted failure and, on Windows, the status file.
fun clearPendingUpdateFailure(failureFile: File = updateFailureFile()) {
    runCatching { failureFile.delete() }
    // The OS name is matched case-insensitively. The status file exists only on Windows.
    if ((System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)) {
        runCatching { writeUpdateStatus(null) }
    }
}

// Shell fragment that removes $failfile on success and otherwise writes the failure to it.
fun shRecordFailure(): String = """detail_one=${'$'}(printf '%s' "${'$'}detail" | awk 'NR==1{printf "%s", $0; next} {printf " %s", $0}')
detail_one=${'$'}(printf '%s' "${'$'}detail_one" | tr '|' '/')
if [ "${'$'}ok" = 1 ]; then
  rm -f "${'$'}failfile"
else
  mkdir -p "$(dirname "${'$'}failfile")"
  {
    printf 'version=%s\n' "${'$'}ver"
    printf 'stage=%s\n' "${'$'}stage"
    printf 'exit=%s\n' "${'$'}code"
    printf 'detail=%s\n' "${'$'}detail_one"
  } > "${'$'}failfile"
fi
"""

// The Windows updater's status file in %LOCALAPPDATA%\YarmiplayTV.
fun updateStatusFile(): File {
    val local = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
        ?: File(System.getProperty("user.home"), "AppData${File.separator}Local").path
    return File(local, "MeldeRia${File.separator}update-status.txt")
}

// Writes [message] to the status file, or deletes the file when [message] is null.
fun writeUpdateStatus(message: String?) {
    val file = updateStatusFile()
    if (message == null) {
        // Deleting a file that does not exist is not an error here.
        file.delete()
        return
    }
    file.parentFile?.mkdirs()
    file.writeText(message.trim())
}

// Downloads [update] to [target], verifying its SHA-256 checksum. The bytes land at <target>.part and
// are moved into place only once complete and verified; on failure the partial file is removed.
// Cancellation propagates.
suspend fun downloadVerified(update: Update, target: File, progress: (Float) -> Unit, http: OkHttpClient = updateHttp): File =
    withContext(Dispatchers.IO) {
        val asset = update.downloadUrl.substringBefore('?').substringAfterLast('/').ifBlank { "the file" }
        // With no checksum listed, this fails before any request is made.
        val expected = update.sha256 ?: throw UpdateFailedException("validate", "the download page lists no checksum for $asset")
        val part = File(target.path + ".part")
        try {
            http.newCall(updateDownloadRequest(update.downloadUrl)).execute().use { response ->
                if (!response.isSuccessful) {
                    throw UpdateFailedException("download", "the server answered HTTP ${response.code} for $asset")
                }
                val body = response.body ?: throw UpdateFailedException("download", "the server sent an empty response for $asset")
                // OkHttp reports -1 when the length is unknown. That value is passed on to the
                // progress reporting unchanged.
                val total = body.contentLength()
                val digest = java.security.MessageDigest.getInstance("SHA-256")
                var done = 0L
                var lastPct = -1
                part.outputStream().use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // A blocking `read` does not notice coroutine cancellation, so it is
                            // checked once per 64 KiB chunk.
                            ensureActive()
                            val read = input.read(buf)
                            if (read < 0) break
                            out.write(buf, 0, read)
                            digest.update(buf, 0, read)
                            done += read
                            lastPct = reportByteProgress(done, total, lastPct, progress)
                        }
                    }
                }
                // Produces two lowercase hex digits per byte, 64 characters in all. The comparison
                // ignores case, so an uppercase checksum also matches.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(expected, ignoreCase = true)) {
                    throw UpdateFailedException("validate", "checksum mismatch (expected $expected, got $actual)")
                }
            }
            // `renameTo` can fail when the destination already exists on some platforms, so any
            // older copy is removed first.
            target.delete()
            if (!part.renameTo(target)) {
                throw UpdateFailedException("unpack", "couldn't move the download into place (${part.path} -> ${target.path})")
            }
            target
        } catch (t: Throwable) {
            part.delete()
            // Cancellation and already-staged failures pass through unchanged. Any other error,
            // including an I/O error mid-stream, becomes a "download" failure with a redacted
            // message, or no detail when that is empty.
            if (t is CancellationException || t is UpdateFailedException) throw t
            throw UpdateFailedException("download", t.message?.let(::redactUpdateText)?.takeIf { it.isNotEmpty() })
        }
    }

// POSIX single-quoting for paths embedded in the detached update shell.
fun shellQuoted(s: String): String = "'" + s.replace("'", "'\\''") + "'"

// PowerShell single-quoting, where a single quote is escaped by doubling it.
fun psQuoted(s: String): String = "'" + s.replace("'", "''") + "'"

// This JVM plus every process whose command is [launcher] or an executable named MeldeRia.
fun appProcessIds(launcher: File?): List<Long> {
    val self = ProcessHandle.current()
    val launcherPath = launcher?.absoluteFile?.path
    // Processes whose command is not visible get "", which never matches a launcher or name, only
    // this JVM's pid.
    val related = ProcessHandle.allProcesses().map { it.pid() to it.info().command().orElse("") }
        .filter { (pid, command) ->
            pid == self.pid() ||
                command.isNotEmpty() &&
                (launcherPath != null && command.equals(launcherPath, ignoreCase = true) ||
                    launcher != null && command.equals(launcher.path, ignoreCase = true) ||
                    command.substringAfterLast('\\').substringAfterLast('/').let {
                        it.equals("MeldeRia.exe", ignoreCase = true) || it.equals("MeldeRia", ignoreCase = true)
                    })
        }.map { it.first }
        .toList()
    // This JVM comes first. `distinct` drops the second copy that the filter also matched.
    return (listOf(self.pid()) + related).distinct()
}

// A fresh temporary dir for one update attempt. Pass [othersCanRead] to make it rwxr-xr-x.
fun newUpdateDir(othersCanRead: Boolean = false): File {
    val dir = java.nio.file.Files.createTempDirectory("melderia-update-")
    if (othersCanRead) {
        try {
            java.nio.file.Files.setPosixFilePermissions(
                dir,
                java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"),
            )
        } catch (_: UnsupportedOperationException) {
            // Non-POSIX file systems keep their default permissions.
        }
    }
    return dir.toFile()
}

// Downloads (and verifies) [update]'s asset into a fresh dir as [name], returning the file. On any
// failure the dir is deleted and the error is re-thrown.
suspend fun downloadIntoNewDir(
    update: Update,
    name: String,
    progress: (Float) -> Unit,
    othersCanRead: Boolean = false,
): File {
    val dir = newUpdateDir(othersCanRead)
    return try {
        downloadVerified(update, File(dir, name), progress)
    } catch (t: Throwable) {
        // Runs for every failure, including cancellation, and the original throwable is rethrown.
        dir.deleteRecursively()
        throw t
    }
}

// Runs [script] (POSIX sh) under nohup as a detached helper. The script is written into a fresh
// scratch dir as [name] and removes that dir via a trap when the shell exits. A spawn failure
// deletes the dir and throws UpdateFailedException("launch").
fun runDetachedShell(script: String, name: String) {
    val dir = newUpdateDir()
    val main = File(dir, name)
    // The trap command is quoted twice so `trap` gets one argument: the inner quoting protects the
    // dir path inside `rm -rf`, the outer one the whole command. On exit the shell removes the
    // dir, including this script.
    main.writeText("trap ${shellQuoted("rm -rf ${shellQuoted(dir.path)}")} EXIT\n$script")
    main.setExecutable(true, true)
    try {
        ProcessBuilder("nohup", "/bin/sh", main.path)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    } catch (t: IOException) {
        // The trap never runs if the shell didn't start, so the dir is removed here. Only
        // `IOException` is converted; other errors propagate as they are.
        dir.deleteRecursively()
        throw UpdateFailedException("launch", t.message?.let(::redactUpdateText)?.takeIf { it.isNotEmpty() } ?: "couldn't start the update helper")
    }
}
