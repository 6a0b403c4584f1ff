/*
 * Installs, upgrades and uninstalls the Windows desktop app. A PowerShell probe reports known
 * folders, shortcuts, earlier installs and associations as key=value lines; parseProbe turns them
 * into a ProbeResult, and choicesFor derives the pre-filled SetupChoices. runWindowsSetup picks
 * uninstall, unattended install or the interactive window from the arguments, and each branch ends
 * in performInstall or performUninstall, which do OS work through a SetupHost (realHost here). An
 * install removes old MSI products, mirrors the package folder onto the destination, drops an
 * older copy of ours and runs one generated script for shortcuts, associations and the uninstall
 * entry. An uninstall clears registrations at once and leaves the folder to a detached script that
 * waits for the app to exit.
 */
package com.melderia.desktop

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.UIManager
import kotlin.system.exitProcess

/** Video file extensions the installer associates with the app. */
val windowsVideoExtensions = listOf(
    "mkv", "mp4", "m4v", "avi", "mov", "webm", "wmv", "flv", "mpg", "ogv",
)

/**
 * Token ending a setup payload footer: [zip][8-byte little-endian zip
 * length][this token].
 */
const val SETUP_PAYLOAD_MAGIC = "YPTVZIP1"

/**
 * Per-user registry key under which appNameScript sets FriendlyAppName for the executable;
 * removalScript deletes it recursively.
 */
private const val APP_NAME_KEY =
    "HKCU:\\Software\\Classes\\Applications\\MeldeRia.exe"
/**
 * Registry key holding the shell's cached display names, whose values are named after the full exe
 * path plus a suffix, as appNameScript builds them.
 */
private const val NAME_CACHE_KEY =
    "HKCU:\\Software\\Classes\\Local Settings\\Software\\Microsoft\\Windows\\Shell\\MuiCache"

/**
 * Real OS actions: removing previous MSI installs, running the GUI-less
 * PowerShell scripts, launching the app and deleting its folder after exit.
 */
private val realHost =
    object : SetupHost {
        // Each product code is removed in list order, and the first failure throws and skips the
        // remaining codes.
        override fun uninstallProducts(
            codes: List<String>,
            onProgress: (String) -> Unit,
        ) {
            // msiexec /x uninstalls by product code, /qn shows no UI and /norestart keeps Windows
            // from rebooting on its own.
            for (code in codes) {
                onProgress("Removing the previous version…")
                var process =
                    ProcessBuilder(
                        "msiexec.exe", "/x", code, "/qn", "/norestart",
                    ).start()
                // A run longer than five minutes is killed and reported as an
                // IllegalStateException from check.
                check(process.waitFor(5, TimeUnit.MINUTES)) {
                    process.destroyForcibly()
                    "Removing the previous version took too long"
                }
                // 1603: retry the same uninstall once with a visible progress UI.
                if (process.exitValue() == 1603) {
                    // Reassigning process means the final exit-code check below judges the retry,
                    // not the first attempt.
                    process =
                        ProcessBuilder(
                            "msiexec.exe", "/x", code, "/passive", "/norestart",
                        ).start()
                    check(process.waitFor(5, TimeUnit.MINUTES)) {
                        process.destroyForcibly()
                        "Removing the previous version took too long"
                    }
                }
                // 0 is success, 1605 means the product isn't installed (already gone counts as
                // done) and 3010 is success with a restart pending; anything else, including a
                // second 1603, aborts the install.
                check(process.exitValue() in setOf(0, 1605, 3010)) {
                    "Couldn't remove the previous version (${process.exitValue()})"
                }
            }
        }

        override fun runScript(script: String) {
            // Blocks until the script ends and throws on a non-zero exit.
            runPowerShell(script)
        }

        override fun launch(exe: File) {
            // Starts the app with its own folder as the working directory and does not wait for
            // it.
            ProcessBuilder(exe.absolutePath)
                .directory(exe.parentFile)
                .start()
        }

        override fun scheduleDelete(
            dir: File,
            pids: List<Long>,
        ) {
            // Detached so the wait and delete can outlive this setup process, which may itself be
            // running from the folder being removed.
            runDetachedPowerShell(deleteAfterExitScript(dir, pids))
        }
    }

/**
 * Parses [probeScript]'s `key=value` lines into a [ProbeResult].
 *
 * Discovered folders (our uninstall entry, MSI entries, shortcut targets) are
 * kept only when they pass the install-folder safety check; [home]/[env] feed
 * that check.
 */
fun parseProbe(
    text: String,
    home: String = System.getProperty("user.home") ?: "",
    env: (String) -> String? = System::getenv,
): ProbeResult {
    // Each field stays null or false unless its line appears, so empty probe output gives defaults
    // derived only from home and env.
    var desktop: String? = null
    var programs: String? = null
    var local: String? = null
    var desktopLnk = false
    var startLnk = false
    var ours: String? = null
    var lnkDir: String? = null
    var assoc = false
    val msi = mutableListOf<Pair<String, String>>()
    // The probe forces UTF-8 output, which can arrive with a leading byte-order mark that would
    // otherwise hide the first key.
    for (raw in text.removePrefix("\uFEFF").lineSequence()) {
        val line = raw.trim()
        when {
            line.startsWith("desktop=") -> desktop = line.substringAfter("desktop=").trim().ifBlank { null }
            line.startsWith("programs=") -> programs = line.substringAfter("programs=").trim().ifBlank { null }
            line.startsWith("local=") -> local = line.substringAfter("local=").trim().ifBlank { null }
            // Flags are read from the last character: "desktopLnk=1" gives true, "desktopLnk=0" or
            // an empty value gives false.
            line.startsWith("desktopLnk=") -> desktopLnk = line.endsWith("1")
            line.startsWith("startLnk=") -> startLnk = line.endsWith("1")
            // A later ours= line replaces an earlier one.
            line.startsWith("ours=") -> ours = line.substringAfter("ours=").trim().ifBlank { null }
            // First one wins: the probe reports the Start Menu shortcut's target first.
            line.startsWith("lnkDir=") -> if (lnkDir == null) lnkDir = line.substringAfter("lnkDir=").trim().ifBlank { null }
            line.startsWith("assoc=") -> assoc = line.endsWith("1")
            // msi=<product code>\t<install dir, or empty>
            line.startsWith("msi=") -> {
                // Example: "msi={A1B2-C3}\tC:\Apps\Old" gives code "{A1B2-C3}" and dir
                // "C:\Apps\Old"; with no tab, dir is "".
                val rest = line.substringAfter("msi=")
                val code = rest.substringBefore('\t').trim()
                val dir = rest.substringAfter('\t', "").trim()
                // Only brace-wrapped hex-and-dash codes are kept, so anything else never reaches
                // msiexec.
                if (code.matches(Regex("\\{[0-9A-Fa-f-]+}"))) msi += code to dir
            }
        }
    }
    // A blank home argument falls back to the user.home property.
    val homeDir = File(home.ifBlank { System.getProperty("user.home") ?: "" })
    val desktopDir = cleanInstallPath(desktop) ?: File(homeDir, "Desktop")
    val programsDir = cleanInstallPath(programs) ?: File(homeDir, "AppData/Roaming/Microsoft/Windows/Start Menu/Programs")
    // Local app data tries the probe's answer, then the LOCALAPPDATA variable, then AppData/Local
    // under home.
    val localDir = cleanInstallPath(local) ?: env("LOCALAPPDATA")?.let(::cleanInstallPath) ?: File(homeDir, "AppData/Local")
    // Unlike the three known folders above, discovered install folders have no fallback: they are
    // dropped unless they pass the safety check.
    val oursDir = cleanInstallPath(ours)?.takeIf { isSafeWindowsInstallDir(it, homeDir.path, env) }
    // With several MSI entries, the first one whose folder passes the check supplies the folder;
    // every matching code is still kept for uninstalling.
    val msiDir =
        msi.asSequence()
            .mapNotNull { cleanInstallPath(it.second) }
            .firstOrNull { isSafeWindowsInstallDir(it, homeDir.path, env) }
    val shortcutDir = cleanInstallPath(lnkDir)?.takeIf { isSafeWindowsInstallDir(it, homeDir.path, env) }
    val discovered =
        DiscoveredInstall(
            directory = oursDir ?: msiDir ?: shortcutDir,
            desktopShortcut = desktopLnk,
            startMenuShortcut = startLnk,
            videoFiles = assoc,
            msiProductCodes = msi.map { it.first },
            managedByUs = oursDir != null,
        )
    val paths =
        SetupPaths(
            desktopShortcut = File(desktopDir, "MeldeRia.lnk"),
            startMenuShortcut = File(programsDir, "MeldeRia/MeldeRia.lnk"),
            defaultDir = File(localDir, "MeldeRia"),
        )
    return ProbeResult(discovered, paths)
}

/**
 * Checkbox pre-fill policy. A fresh install pre-checks both shortcuts and the
 * file associations; an upgrade keeps what the discovered install had (an MSI
 * install keeps the associations). Interactive installs relaunch the app;
 * unattended ones only when asked to.
 */
fun choicesFor(
    discovered: DiscoveredInstall,
    args: Array<String>,
    defaultDir: File,
    unattended: Boolean,
    home: String =
        System.getProperty("user.home")
            ?: "",
    env: (String) -> String? = System::getenv,
): SetupChoices {
    // A previous install shows up as a folder, MSI product codes, or our own
    // uninstall entry.
    val upgrading =
        discovered.directory != null ||
            discovered.msiProductCodes.isNotEmpty() ||
            discovered.managedByUs
    // An install-folder argument is used only if it cleans up and passes the same safety check;
    // otherwise it is silently ignored.
    val requestedDir =
        WindowsSetupArgs.installDir(args)
            ?.let(::cleanInstallPath)
            ?.takeIf { isSafeWindowsInstallDir(it, home, env) }
    val discoveredDir = discovered.directory?.takeIf { isSafeWindowsInstallDir(it, home, env) }
    // Folder priority: requested, then discovered, then the default, then whatever
    // resolveWindowsInstallDir returns with no request.
    return SetupChoices(
        directory =
            requestedDir
                ?: discoveredDir
                ?: defaultDir.takeIf { isSafeWindowsInstallDir(it, home, env) }
                ?: resolveWindowsInstallDir(null, home = home, env = env),
        desktopShortcut = if (upgrading) discovered.desktopShortcut else true,
        startMenuShortcut = if (upgrading) discovered.startMenuShortcut else true,
        videoFiles = !upgrading || discovered.videoFiles || discovered.msiProductCodes.isNotEmpty(),
        launchWhenFinished = !unattended || WindowsSetupArgs.relaunch(args),
    )
}

/**
 * Refuses install folders that are invalid, not a dedicated safe folder, or
 * the setup package itself (or inside it).
 */
fun assertInstallable(
    source: File,
    dest: File,
    home: String =
        System.getProperty("user.home")
            ?: "",
    env: (String) -> String? = System::getenv,
) {
    // error throws IllegalStateException, so both a bad path and an unsafe folder abort before
    // anything is touched.
    val destination =
        cleanInstallPath(dest.path)
            ?: error("Choose a valid install folder (${dest.path})")
    check(isSafeWindowsInstallDir(destination, home, env)) {
        "Choose a dedicated install folder for MeldeRia, not ${dest.path}"
    }
    // Canonical paths resolve ".." and links, so a disguised path to the package is still caught.
    val from = source.canonicalFile
    val to = destination.canonicalFile
    // Adding the separator keeps a sibling such as C:\Setup2 from counting as inside C:\Setup.
    if (to == from || to.path.startsWith(from.path + File.separator)) {
        error("Choose a folder that isn't the setup package itself")
    }
}

/**
 * Builds a `Couldn't replace files in …` message, without doubling that
 * prefix or repeating the folder path at the start of the detail.
 */
fun formatReplaceFailure(
    dest: File,
    error: Throwable,
): String {
    // A null or blank message falls back to the exception's simple class name.
    val raw = error.message?.trim().orEmpty()
    if (raw.isEmpty()) return "Couldn't replace files in ${dest.path}: ${error.javaClass.simpleName}"
    // An already formatted message is returned as is, so nested failures don't read "Couldn't
    // replace files in … Couldn't replace files in …".
    if (raw.startsWith("Couldn't replace files in ", ignoreCase = true)) return raw
    // Both the given and the canonical form are tried, because the exception may quote either;
    // canonicalPath can throw, hence runCatching.
    val prefixes =
        listOfNotNull(
            dest.path.trimEnd('\\', '/'),
            runCatching { dest.canonicalPath.trimEnd('\\', '/') }.getOrNull(),
        ).distinct()
    val detail =
        prefixes.firstNotNullOfOrNull { prefix ->
            if (prefix.isEmpty() || !raw.startsWith(prefix, ignoreCase = true)) return@firstNotNullOfOrNull null
            // Example: dest C:\Apps\X with message "C:\Apps\X\lib\a.jar: denied" gives detail
            // "lib\a.jar: denied"; if nothing is left after stripping, the whole message is used.
            raw.substring(prefix.length).trimStart('\\', '/', ' ', ':').takeIf { it.isNotEmpty() }
        } ?: raw
    return "Couldn't replace files in ${dest.path}: $detail"
}

/**
 * Mirrors the app folder onto [dest] — copy-over, never delete-first — then
 * deletes whatever isn't part of the new image, except the `data` subtree.
 * Progress is byte-weighted.
 */
fun copyAppImage(
    source: File,
    dest: File,
    onFraction: (Float) -> Unit,
) {
    // The list is taken once so the copy loop, the byte total and the keep set all see the same
    // files.
    val sourceFiles = source.walkTopDown().filter { it.isFile }.toList()
    // Clamped to at least 1 so an empty image doesn't divide by zero.
    val totalBytes = sourceFiles.sumOf { it.length() }.coerceAtLeast(1)
    var copiedBytes = 0L
    var lastPercent = -1
    for (file in sourceFiles) {
        val target = dest.resolve(file.relativeTo(source))
        val parent = target.parentFile
        // Creation failing is tolerated if the folder exists afterwards, for example when
        // something else created it in between.
        if (parent != null && !parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) {
            throw IOException("Couldn't create folder ${parent.path}")
        }
        copyFileWithRetry(file, target)
        copiedBytes += file.length()
        // Callbacks fire only when the whole percentage changes, so at most about 101 progress
        // updates for any number of files.
        val percent = (copiedBytes * 100 / totalBytes).toInt()
        if (percent != lastPercent) {
            lastPercent = percent
            onFraction((copiedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f))
        }
    }
    // Everything not in the new image goes — walking bottom-up removes the
    // files before their then-empty directories. `data` is left alone.
    val keep = sourceFiles.map { it.relativeTo(source).invariantSeparatorsPath }.toSet()
    for (stale in dest.walkBottomUp().filter { it != dest }) {
        val relative = stale.relativeTo(dest).invariantSeparatorsPath
        // The data subtree under the install folder is never deleted, even if the new image has no
        // such folder.
        if (relative == "data" || relative.startsWith("data/")) continue
        // Directories are removed only once empty, so a folder holding kept or undeletable files
        // stays; delete failures are ignored.
        if (stale.isFile && relative !in keep) stale.delete()
        else if (stale.isDirectory && stale.list().isNullOrEmpty()) stale.delete()
    }
    // Reported even when the loop never fired, as with an empty image.
    onFraction(1f)
}

/**
 * Copies one file, retrying with growing pauses so a brief file lock doesn't
 * abort the install.
 */
fun copyFileWithRetry(
    source: File,
    target: File,
    attempts: Int = 10,
) {
    // Only the last exception is rethrown, after every attempt has failed.
    var lastError: Exception? = null
    repeat(attempts) { attempt ->
        try {
            // Recreates the parent on every attempt in case it vanished between tries.
            target.parentFile?.mkdirs()
            source.inputStream().use { input ->
                target.outputStream().use { output ->
                    input.copyTo(output, bufferSize = 256 * 1024)
                }
            }
            // A non-local return from the repeat lambda ends the function on the first successful
            // copy.
            return
        } catch (e: Exception) {
            lastError = e
            try {
                // Pauses grow linearly: 300 ms, 600 ms … 3000 ms, about 16.5 seconds in total with
                // the default ten attempts.
                Thread.sleep(300L * (attempt + 1))
            } catch (interrupted: InterruptedException) {
                // Restores the interrupt flag and stops retrying, surfacing the copy error instead
                // of the interruption.
                Thread.currentThread().interrupt()
                throw e
            }
        }
    }
    // lastError is null only when attempts is zero or less and nothing was tried.
    throw lastError ?: IllegalStateException("Couldn't copy ${source.name}")
}

/**
 * Writes the payload footer: [zipLength] as 8 little-endian bytes, then
 * [SETUP_PAYLOAD_MAGIC].
 */
fun writeSetupFooter(
    out: OutputStream,
    zipLength: Long,
) {
    // ushr shifts in zeros, so even a negative length ends after eight bytes instead of
    // sign-extending.
    var value = zipLength
    repeat(8) {
        // Lowest byte first: a length of 0x0102 is written as 02 01 00 00 00 00 00 00, followed by
        // the ASCII token.
        out.write((value and 0xFF).toInt())
        value = value ushr 8
    }
    out.write(SETUP_PAYLOAD_MAGIC.toByteArray(Charsets.US_ASCII))
}

/**
 * The whole install in one go, reported as [progress] fractions 0..1: remove
 * previous MSI installs, copy the app image, drop an older copy of ours from
 * another folder, then run the shortcut/registry script.
 */
fun performInstall(
    source: File,
    choices: SetupChoices,
    discovered: DiscoveredInstall,
    paths: SetupPaths,
    progress: (Float, String) -> Unit,
    host: SetupHost,
) {
    val dest = choices.directory
    // Runs before any removal, so a rejected folder leaves the previous install untouched.
    assertInstallable(source, dest)
    check(File(source, "MeldeRia.exe").isFile) { "The setup package is missing MeldeRia.exe" }
    try {
        if (discovered.msiProductCodes.isNotEmpty()) {
            progress(0.05f, "Removing the previous version…")
            // Every uninstall message is shown at a fixed 8 percent.
            host.uninstallProducts(discovered.msiProductCodes) { progress(0.08f, it) }
        }
        progress(0.12f, "Copying files…")
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback.
        check(dest.mkdirs() || dest.isDirectory) { "Couldn't create the install folder (${dest.path})" }
        // Copy failures are reported as "Couldn't replace files in …".
        try {
            // Copying fills the 12-to-85 percent band: a fraction of 0.5 shows as 0.485 with
            // "Copying files · 50%".
            copyAppImage(source, dest) { fraction ->
                progress(0.12f + 0.73f * fraction, "Copying files · ${(fraction * 100).toInt().coerceIn(0, 100)}%")
            }
        } catch (e: Exception) {
            // Rethrows as IllegalStateException carrying the formatted text; the outer catch
            // records it as the update status.
            error(formatReplaceFailure(dest, e))
        }
        // An older copy of ours in a different folder is removed only when it
        // is a safe install folder that still holds the app.
        val legacyDir = discovered.directory
        // The canonical comparison keeps an upgrade into the same folder from deleting the files
        // just copied.
        if (
            discovered.managedByUs &&
            legacyDir != null &&
            isSafeWindowsInstallDir(legacyDir) &&
            legacyDir.canonicalFile != dest.canonicalFile &&
            File(legacyDir, "MeldeRia.exe").isFile
        ) {
            progress(0.88f, "Removing the previous copy…")
            legacyDir.deleteRecursively()
        }
        progress(0.92f, "Adding shortcuts…")
        val exe = File(dest, "MeldeRia.exe")
        // Measured after the copy, so the size includes kept data files; under 1024 bytes rounds
        // to 0 and is lifted to 1 KB.
        val sizeKb = (dest.walkTopDown().filter { it.isFile }.sumOf { it.length() } / 1024).toInt().coerceAtLeast(1)
        // A script failure aborts here, after the files are in place but before success is
        // recorded or the app launched.
        host.runScript(installScript(exe, dest, APP_VERSION, sizeKb, choices, paths.desktopShortcut, paths.startMenuShortcut))
        progress(1f, "Installed")
        // A null status is written only after every step succeeded.
        writeUpdateStatus(null)
        if (choices.launchWhenFinished) host.launch(exe)
    } catch (e: Exception) {
        // Every failure is recorded before being rethrown to the caller.
        writeUpdateStatus(e.message ?: "Couldn't install")
        throw e
    }
}

/** Uninstall: shortcuts + registrations now, files after the app has exited. */
fun performUninstall(
    dir: File,
    paths: SetupPaths,
    pids: List<Long>,
    progress: (Float, String) -> Unit,
    host: SetupHost,
) {
    // Requires the app's exe in the folder so an arbitrary folder passed in is not removed.
    check(File(dir, "MeldeRia.exe").isFile) { "MeldeRia isn't installed in ${dir.path}" }
    val target = dir.canonicalFile
    // A null parent means a filesystem root, which is refused along with any folder failing the
    // safety check.
    check(target.parentFile != null && isSafeWindowsInstallDir(target)) { "Refusing to remove ${dir.path}" }
    progress(0.35f, "Removing shortcuts…")
    // Registrations go first; if the script throws, no delete is scheduled and the files stay.
    host.runScript(removalScript(paths.desktopShortcut, paths.startMenuShortcut))
    progress(0.8f, "Removing files…")
    // "Uninstalled" is reported once the delete is scheduled; the folder itself disappears only
    // after the listed processes exit.
    host.scheduleDelete(target, pids)
    progress(1f, "Uninstalled")
}

/**
 * PowerShell probe printing `key=value` lines for [parseProbe]: known folders,
 * shortcut states (1/0), previous installs, shortcut targets and associations.
 */
fun probeScript(): String =
    """
    [Console]::OutputEncoding = [System.Text.Encoding]::UTF8
    ${'$'}ErrorActionPreference = 'Continue'
    ${'$'}desk = [Environment]::GetFolderPath('Desktop')
    ${'$'}prog = [Environment]::GetFolderPath('Programs')
    ${'$'}local = [Environment]::GetFolderPath('LocalApplicationData')
    Write-Output ('desktop=' + ${'$'}desk)
    Write-Output ('programs=' + ${'$'}prog)
    Write-Output ('local=' + ${'$'}local)
    ${'$'}deskLnk = Join-Path ${'$'}desk 'MeldeRia.lnk'
    ${'$'}startLnk = Join-Path ${'$'}prog 'MeldeRia\MeldeRia.lnk'
    Write-Output ('desktopLnk=' + [int](Test-Path -LiteralPath ${'$'}deskLnk))
    Write-Output ('startLnk=' + [int](Test-Path -LiteralPath ${'$'}startLnk))
    ${'$'}uninstallRoots = @(
      'HKCU:\Software\Microsoft\Windows\CurrentVersion\Uninstall\*',
      'HKLM:\Software\Microsoft\Windows\CurrentVersion\Uninstall\*',
      'HKLM:\Software\WOW6432Node\Microsoft\Windows\CurrentVersion\Uninstall\*'
    )
    Get-ItemProperty ${'$'}uninstallRoots -ErrorAction SilentlyContinue |
      Where-Object { ${'$'}_.DisplayName -eq 'MeldeRia' } |
      ForEach-Object {
        ${'$'}id = ${'$'}_.PSChildName
        ${'$'}loc = ([string]${'$'}_.InstallLocation).Trim().Trim('"')
        if (-not ${'$'}loc -and ${'$'}_.DisplayIcon) {
          ${'$'}iconExe = (([string]${'$'}_.DisplayIcon) -replace ',[0-9-]+${'$'}','').Trim().Trim('"')
          if (${'$'}iconExe) { ${'$'}loc = Split-Path -Parent ${'$'}iconExe }
        }
        ${'$'}un = [string]${'$'}_.UninstallString
        if (-not ${'$'}loc -and ${'$'}un -match '"([^"]+MeldeRia\.exe)"') {
          ${'$'}loc = Split-Path -Parent ${'$'}Matches[1]
        }
        if (${'$'}un -match 'msiexec') { Write-Output ('msi=' + ${'$'}id + "`t" + ${'$'}loc) }
        elseif (${'$'}id -eq 'MeldeRia') { Write-Output ('ours=' + ${'$'}loc) }
      }
    foreach (${'$'}lnk in @(${'$'}startLnk, ${'$'}deskLnk)) {
      if (Test-Path -LiteralPath ${'$'}lnk) {
        try {
          ${'$'}target = (New-Object -ComObject WScript.Shell).CreateShortcut(${'$'}lnk).TargetPath
          if (${'$'}target -and (Test-Path -LiteralPath ${'$'}target)) {
            Write-Output ('lnkDir=' + (Split-Path -Parent ${'$'}target))
          }
        } catch {}
      }
    }
    ${'$'}assoc = ${'$'}false
    foreach (${'$'}ext in @(${windowsVideoExtensions.joinToString(",") { "'$it'" }})) {
      ${'$'}key = Get-Item -LiteralPath ('HKCU:\Software\Classes\.' + ${'$'}ext) -ErrorAction SilentlyContinue
      ${'$'}value = if (${'$'}key) { [string]${'$'}key.GetValue('') } else { '' }
      if (${'$'}value -like '*MeldeRia*') { ${'$'}assoc = ${'$'}true }
    }
    Write-Output ('assoc=' + [int]${'$'}assoc)
    """.trimIndent()

/**
 * The GUI-less install/repair script: shortcuts, file associations, app name
 * and the uninstall entry. Paths travel as quoted literals; any error stops
 * the script.
 */
fun installScript(
    exe: File,
    dir: File,
    version: String,
    sizeKb: Int,
    choices: SetupChoices,
    desktopLnk: File,
    startLnk: File,
): String =
    buildString {
        // Makes PowerShell write UTF-8 so runPowerShell's reader decodes the error text correctly.
        appendLine("[Console]::OutputEncoding = [System.Text.Encoding]::UTF8")
        // Stop turns any failing cmdlet into a terminating error, giving a non-zero exit that
        // runPowerShell reports.
        appendLine("\$ErrorActionPreference = 'Stop'")
        appendLine("\$shell = New-Object -ComObject WScript.Shell")
        appendLine("function Set-Link(\$path, \$target, \$work) {")
        appendLine("  \$parent = Split-Path -Parent \$path")
        // Creates the shortcut's folder first, such as the app's Start Menu subfolder, which may
        // not exist yet.
        appendLine("  if (-not (Test-Path -LiteralPath \$parent)) { New-Item -ItemType Directory -Force -Path \$parent | Out-Null }")
        appendLine("  \$link = \$shell.CreateShortcut(\$path)")
        appendLine("  \$link.TargetPath = \$target")
        appendLine("  \$link.WorkingDirectory = \$work")
        // ",0" selects the first icon inside the target executable.
        appendLine("  \$link.IconLocation = (\$target + ',0')")
        appendLine("  \$link.Description = 'MeldeRia'")
        appendLine("  \$link.Save()")
        appendLine("}")
        // Each shortcut is either written or removed, so unchecking one on an upgrade also deletes
        // the existing link.
        linkLine(choices.desktopShortcut, desktopLnk, exe, dir)
        linkLine(choices.startMenuShortcut, startLnk, exe, dir)
        append(associationScript(exe.absolutePath, choices.videoFiles))
        append(appNameScript(exe.absolutePath))
        // The uninstall entry is written last; with Stop in effect, an earlier failure leaves no
        // entry behind.
        append(uninstallKeyScript(exe.absolutePath, dir.absolutePath, version, sizeKb))
    }

private fun StringBuilder.linkLine(
    create: Boolean,
    lnk: File,
    exe: File,
    dir: File,
) {
    if (create) {
        // All three paths go through psQuoted before being placed in the script text.
        appendLine("Set-Link ${psQuoted(lnk.absolutePath)} ${psQuoted(exe.absolutePath)} ${psQuoted(dir.absolutePath)}")
    } else {
        // Removal ignores a link that doesn't exist.
        appendLine("Remove-Item -LiteralPath ${psQuoted(lnk.absolutePath)} -Force -ErrorAction SilentlyContinue")
    }
}

/**
 * Registers or clears the MeldeRia.video progid and the per-user extension keys.
 */
private fun associationScript(
    exe: String,
    enable: Boolean,
): String =
    buildString {
        // The per-user progid that every video extension key points at when associations are
        // enabled.
        val prog = "HKCU:\\Software\\Classes\\MeldeRia.video"
        if (enable) {
            // "%1" is replaced by the shell with the opened file's path, quoted so paths with
            // spaces arrive as one argument.
            val command = "\"$exe\" \"%1\""
            // New-Item -Force creates the whole key chain down to the command key.
            appendLine("New-Item -Force -Path ${psQuoted("$prog\\shell\\open\\command")} | Out-Null")
            appendLine("Set-Item -LiteralPath ${psQuoted(prog)} -Value 'MeldeRia video'")
            appendLine("Set-Item -LiteralPath ${psQuoted("$prog\\shell\\open\\command")} -Value ${psQuoted(command)}")
            for (ext in windowsVideoExtensions) {
                val key = "HKCU:\\Software\\Classes\\.$ext"
                appendLine("New-Item -Force -Path ${psQuoted(key)} | Out-Null")
                // Overwrites the extension's default value, replacing any association another app
                // had for it.
                appendLine("Set-Item -LiteralPath ${psQuoted(key)} -Value 'MeldeRia.video'")
            }
        } else {
            // Deleting the progid first means any extension key still naming it has no handler
            // left.
            appendLine("Remove-Item -LiteralPath ${psQuoted(prog)} -Recurse -Force -ErrorAction SilentlyContinue")
            for (ext in windowsVideoExtensions) {
                val key = "HKCU:\\Software\\Classes\\.$ext"
                // Only clear the extension if it points at OUR progid — an
                // association to another app stays.
                appendLine(
                    "if ((Get-Item -LiteralPath ${psQuoted(key)} -ErrorAction SilentlyContinue).GetValue('') -eq 'MeldeRia.video') " +
                        "{ Set-Item -LiteralPath ${psQuoted(key)} -Value '' }",
                )
            }
        }
    }

/**
 * Registers the app's friendly name and drops the cached MuiCache names for
 * [exe], so Windows shows the registered name.
 */
fun appNameScript(exe: String): String =
    buildString {
        // -Force also succeeds when the key already exists, so repeat installs don't fail.
        appendLine("New-Item -Force -Path ${psQuoted(APP_NAME_KEY)} | Out-Null")
        appendLine("Set-ItemProperty -LiteralPath ${psQuoted(APP_NAME_KEY)} -Name FriendlyAppName -Value 'MeldeRia'")
        // Cached values are named by exe path plus suffix, for example
        // C:\Apps\X\app.exe.FriendlyAppName; a missing value is ignored.
        for (value in listOf("FriendlyAppName", "ApplicationCompany")) {
            appendLine(
                "Remove-ItemProperty -LiteralPath ${psQuoted(NAME_CACHE_KEY)}" +
                    " -Name ${psQuoted("$exe.$value")} -ErrorAction SilentlyContinue",
            )
        }
    }

/**
 * Builds the uninstall cleanup script: both shortcuts, the associations, the app-name key and our
 * uninstall entry, each removal ignoring anything absent.
 */
fun removalScript(
    desktopLnk: File,
    startLnk: File,
): String =
    buildString {
        appendLine("[Console]::OutputEncoding = [System.Text.Encoding]::UTF8")
        // Continue lets the remaining removals run even if one fails.
        appendLine("\$ErrorActionPreference = 'Continue'")
        appendLine("Remove-Item -LiteralPath ${psQuoted(desktopLnk.absolutePath)} -Force -ErrorAction SilentlyContinue")
        appendLine("Remove-Item -LiteralPath ${psQuoted(startLnk.absolutePath)} -Force -ErrorAction SilentlyContinue")
        // With enable false the exe path is never used, so an empty string is passed.
        append(associationScript("", false))
        appendLine("Remove-Item -LiteralPath ${psQuoted(APP_NAME_KEY)} -Recurse -Force -ErrorAction SilentlyContinue")
        appendLine("Remove-Item -LiteralPath ${psQuoted("HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\MeldeRia")} -Recurse -Force -ErrorAction SilentlyContinue")
    }

/** Waits for the app to exit, then removes the folder. */
fun deleteAfterExitScript(
    dir: File,
    pids: List<Long>,
): String =
    buildString {
        // Statements are joined with semicolons on one line; the process ids are listed
        // comma-separated, as Wait-Process -Id takes them.
        append("Wait-Process -Id ${pids.joinToString(",")} -ErrorAction SilentlyContinue; ")
        // A short beat after exit lets Windows release the file handles.
        append("Start-Sleep -Milliseconds 600; ")
        append("Remove-Item -LiteralPath ${psQuoted(dir.absolutePath)} -Recurse -Force -ErrorAction SilentlyContinue")
    }

/**
 * Builds the per-user uninstall entry that the probe finds again later (key name, DisplayName and
 * InstallLocation).
 */
private fun uninstallKeyScript(
    exe: String,
    dir: String,
    version: String,
    sizeKb: Int,
): String {
    val key = "HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\MeldeRia"
    // Points the system uninstall entry back at the installed exe with setup arguments.
    val uninstall = "\"$exe\" --setup --uninstall"
    return buildString {
        appendLine("New-Item -Force -Path ${psQuoted(key)} | Out-Null")
        appendLine("Set-ItemProperty -LiteralPath ${psQuoted(key)} -Name DisplayName -Value 'MeldeRia'")
        appendLine("Set-ItemProperty -LiteralPath ${psQuoted(key)} -Name DisplayVersion -Value ${psQuoted(version)}")
        // The quoted literal is embedded as written.
        appendLine("Set-ItemProperty -LiteralPath ${psQuoted(key)} -Name Publisher -Value 'Yarmiplay'")
        appendLine("Set-ItemProperty -LiteralPath ${psQuoted(key)} -Name InstallLocation -Value ${psQuoted(dir)}")
        appendLine("Set-ItemProperty -LiteralPath ${psQuoted(key)} -Name DisplayIcon -Value ${psQuoted("$exe,0")}")
        appendLine("Set-ItemProperty -LiteralPath ${psQuoted(key)} -Name UninstallString -Value ${psQuoted(uninstall)}")
        // NoModify and NoRepair set to 1 limit the entry to a plain uninstall.
        appendLine("Set-ItemProperty -LiteralPath ${psQuoted(key)} -Name NoModify -Type DWord -Value 1")
        appendLine("Set-ItemProperty -LiteralPath ${psQuoted(key)} -Name NoRepair -Type DWord -Value 1")
        // EstimatedSize is in kilobytes, matching sizeKb computed in performInstall.
        appendLine("Set-ItemProperty -LiteralPath ${psQuoted(key)} -Name EstimatedSize -Type DWord -Value $sizeKb")
    }
}

// ---- Execution ---------------------------------------------------------

/** The folder holding this wizard's own packaged EXE. */
private fun setupSourceDir(): File {
    // The path comes from the jpackage.app-path property, set by the packaged launcher; it is used
    // only if it cleans up and names an existing file.
    System.getProperty("jpackage.app-path")?.let(::cleanInstallPath)?.absoluteFile?.takeIf { it.isFile }?.let { launcher ->
        return parentDirOf(launcher)
            ?: error("This installer has to run from the MeldeRia setup package")
    }
    // Without a packaged launcher there is nothing to install from.
    error("This installer has to run from the MeldeRia setup package")
}

/**
 * Runs [script] through `powershell.exe -EncodedCommand` (UTF-16LE base64),
 * so paths with spaces, apostrophes or Unicode need no extra quoting. A
 * non-zero exit fails with the last non-empty output line.
 */
private fun runPowerShell(script: String) {
    // -EncodedCommand expects base64 of UTF-16LE text, so any character survives without
    // command-line escaping.
    val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
    val process =
        ProcessBuilder(
            "powershell.exe",
            "-NoProfile",
            "-NonInteractive",
            "-WindowStyle",
            "Hidden",
            "-ExecutionPolicy",
            "Bypass",
            "-EncodedCommand",
            encoded,
        )
            .redirectErrorStream(true)
            .start()
    // Output is read to the end before waiting, so a full output pipe can't stall the script.
    val out = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
    check(process.waitFor() == 0) {
        // On failure, blank trailing lines are skipped; with no output at all a generic message is
        // used.
        out.lineSequence().map(String::trim).lastOrNull { it.isNotEmpty() } ?: "A setup step failed"
    }
}

/** Runs the Windows installer or uninstaller for [args]; returns the process exit code. */
fun runWindowsSetup(args: List<String>): Int {
    // Any other platform gets a message and exit code 1 before anything else runs.
    if (!(System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)) {
        System.err.println("The MeldeRia installer runs on Windows.")
        return 1
    }
    return try {
        // DPI awareness has to be set before Swing creates its first window.
        System.setProperty("sun.java2d.dpiaware", "true")
        System.setProperty("sun.java2d.uiScale.enabled", "true")

        // Uses the native Windows look for the Swing windows.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        val argv = args.toTypedArray()
        // A failed probe is replaced by parsing empty text, giving defaults from home and the
        // environment with no discovered install.
        val probe = runCatching { parseProbe(runProbe()) }.getOrElse { parseProbe("") }
        // Resolved after the probe and before branching; outside a packaged launcher it throws and
        // ends as exit code 1.
        val source = setupSourceDir()
        when {
            WindowsSetupArgs.isUninstall(argv) -> uninstall(argv, source, probe)
            WindowsSetupArgs.unattended(argv) -> installUnattended(argv, source, probe)
            else -> installInteractive(source, probe)
        }
    } catch (e: Exception) {
        // Exceptions from either setup branch end up here as exit code 1 with the message on
        // stderr.
        System.err.println(e.message ?: "Couldn't install")
        1
    }
}

/** Runs [probeScript] and returns its output; a non-zero exit fails with its error text. */
private fun runProbe(): String {
    // Encoded the same way as runPowerShell, but stdout and stderr are kept apart so only stdout
    // is parsed.
    val encoded = Base64.getEncoder().encodeToString(probeScript().toByteArray(Charsets.UTF_16LE))
    val process =
        ProcessBuilder(
            "powershell.exe",
            "-NoProfile",
            "-NonInteractive",
            "-WindowStyle",
            "Hidden",
            "-ExecutionPolicy",
            "Bypass",
            "-EncodedCommand",
            encoded,
        ).start()
    // stdout is read completely before stderr.
    val text = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
    val err = process.errorStream.bufferedReader(Charsets.UTF_8).readText()
    check(process.waitFor() == 0) {
        // Prefers stderr, then stdout, then a fixed text.
        err.ifBlank { text }.ifBlank { "Couldn't see the current installation" }
    }
    return text
}

/** Installs without asking, showing only a progress card. */
private fun installUnattended(
    argv: Array<String>,
    source: File,
    probe: ProbeResult,
): Int {
    // The unattended path keeps the arguments, so an install-folder or relaunch argument is
    // honoured.
    val choices = choicesFor(probe.discovered, argv, probe.paths.defaultDir, unattended = true)
    val ui = WindowsSetupUi()
    // Titled as an update when a folder or MSI codes were found.
    ui.show(
        APP_VERSION,
        if (probe.discovered.directory == null && probe.discovered.msiProductCodes.isEmpty()) {
            "Installing MeldeRia"
        } else {
            "Updating MeldeRia"
        },
    )
    // Returns 0 on success and 1 on failure, closing the progress card in both cases.
    return try {
        performInstall(source, choices, probe.discovered, probe.paths, { fraction, detail -> ui.progress(fraction, "Version $APP_VERSION · $detail") }, realHost)
        ui.close()
        0
    } catch (e: Exception) {
        val message = e.message ?: "Couldn't install"
        System.err.println(message)
        writeUpdateStatus(message)
        // Leaves the error visible on the card for 3.5 seconds before closing it.
        ui.progress(1f, message)
        Thread.sleep(3_500)
        ui.close()
        1
    }
}

/**
 * Shows the install window and blocks the calling thread until install, failure or cancel
 * finishes; returns 0, 1 or 2.
 */
private fun installInteractive(
    source: File,
    probe: ProbeResult,
): Int {
    // An empty argument array means the interactive path ignores command-line folder and relaunch
    // arguments.
    val initialChoices = choicesFor(probe.discovered, emptyArray(), probe.paths.defaultDir, unattended = false)
    // Upgrade wording only when a previous folder or MSI install was found.
    val upgrading =
        probe.discovered.directory != null ||
            probe.discovered.msiProductCodes.isNotEmpty()
    // The latch is counted down exactly once, by whichever of the success, failure or cancel
    // callbacks runs.
    val done = CountDownLatch(1)
    // Starts at 2 so an early exit without a callback still reports a cancel.
    val exitCode = AtomicInteger(2) // Cancelled
    val window = WindowsSetupWindow()
    window.showInstall(
        APP_VERSION,
        initialChoices,
        upgrading,
        { chosen ->
            Thread {
                try {
                    performInstall(source, chosen, probe.discovered, probe.paths, window::progress, realHost)
                    if (chosen.launchWhenFinished) {
                        // performInstall has already launched the app.
                        window.close()
                        exitCode.set(0)
                        done.countDown()
                    } else {
                        // Without launching, the window waits on the success view; the result is
                        // recorded only when its callback runs.
                        window.succeeded("Installed") {
                            window.close()
                            exitCode.set(0)
                            done.countDown()
                        }
                    }
                } catch (e: Exception) {
                    val message = e.message ?: "Couldn't install"
                    System.err.println(message)
                    // The failure view stays until its callback runs, then the result is set to 1.
                    window.failed(message) {
                        window.close()
                        exitCode.set(1)
                        done.countDown()
                    }
                }
            }.start()
        },
        {
            // Cancel closes the window and returns 2.
            window.close()
            exitCode.set(2)
            done.countDown()
        },
    )
    // Blocks here until one of the callbacks counts down.
    done.await()
    return exitCode.get()
}

/**
 * Removes the install found by the probe, or the folder this setup runs from, unattended with a
 * progress card or through the uninstall window.
 */
private fun uninstall(
    argv: Array<String>,
    source: File,
    probe: ProbeResult,
): Int {
    // The discovered folder is used only if it still holds the exe; otherwise the folder this
    // setup runs from is removed.
    val dir = probe.discovered.directory?.takeIf { File(it, "MeldeRia.exe").isFile } ?: source
    // Running app processes to wait for before the folder is deleted.
    val ownPids = appProcessIds(File(dir, "MeldeRia.exe"))
    // Unattended removal returns here and never shows the uninstall window.
    if (WindowsSetupArgs.unattended(argv)) {
        val ui = WindowsSetupUi()
        ui.show(APP_VERSION, "Removing MeldeRia")
        return try {
            performUninstall(dir, probe.paths, ownPids, { fraction, detail -> ui.progress(fraction, detail) }, realHost)
            ui.close()
            0
        } catch (e: Exception) {
            val message = e.message ?: "Couldn't remove MeldeRia"
            ui.progress(1f, message)
            // The error stays visible for 2.5 seconds before the card closes.
            Thread.sleep(2_500)
            ui.close()
            1
        }
    }
    val done = CountDownLatch(1)
    val exitCode = AtomicInteger(2)
    val window = WindowsSetupWindow()
    // Mirrors installInteractive: a worker thread does the removal and a latch returns 0, 1 or 2.
    window.showUninstall(
        {
            Thread {
                try {
                    performUninstall(dir, probe.paths, ownPids, window::progress, realHost)
                    // The folder itself is deleted by a detached script after exit.
                    window.close()
                    exitCode.set(0)
                    done.countDown()
                } catch (e: Exception) {
                    window.failed(e.message ?: "Couldn't remove MeldeRia") {
                        window.close()
                        exitCode.set(1)
                        done.countDown()
                    }
                }
            }.start()
        },
        {
            window.close()
            exitCode.set(2)
            done.countDown()
        },
    )
    done.await()
    return exitCode.get()
}

/** Runs the setup, then exits the process with its exit code. */
fun enterWindowsSetup(args: List<String>): Nothing {
    // Nothing as the return type means callers can treat this call as ending control flow;
    // exitProcess also ends threads still running.
    val code = runWindowsSetup(args)
    exitProcess(code)
}
