package com.melderia.desktop

import com.melderia.update.Update
import com.melderia.update.UpdateFailedException
import com.melderia.update.UpdateInstaller
import java.io.File
import java.io.IOException
import java.util.Base64

/**
 * Downloads a Windows installer (an MSI or a setup EXE) and runs it from a
 * detached PowerShell script once the app has exited, then relaunches the app
 * or records the outcome.
 */
class WindowsUpdater(
    private val launcher: File,
    private val args: List<String>,
) : UpdateInstaller {

    private var installerFile: File? = null
    private var packageSha256: String? = null
    private var version: String? = null
    private var exeSetup = false

    override suspend fun download(update: Update, progress: (Float) -> Unit) {
        val setupUrl = update.setupUrl
        val setupHash = update.setupSha256
        // The setup EXE is used only when both its URL and its hash are present. Otherwise the
        // plain download is used, and it is treated as an EXE when its last path segment, minus
        // any query, ends in ".exe". For example, "a/app.EXE?t=1" gives "app.EXE".
        val preferSetup = !setupUrl.isNullOrBlank() && !setupHash.isNullOrBlank()
        exeSetup = preferSetup || update.downloadUrl.substringAfterLast('/')
            .substringBefore('?').endsWith(".exe", ignoreCase = true)
        val selected = if (preferSetup) update.copy(
            downloadUrl = setupUrl!!,
            sha256 = setupHash,
        ) else update
        val fileName = if (exeSetup) "MeldeRia-${update.version}-setup.exe"
        else "MeldeRia-${update.version}.msi"
        // installAfterExit fails if download has not completed first.
        installerFile = downloadIntoNewDir(selected, fileName, progress)
        packageSha256 = selected.sha256
        version = update.version
    }

    override fun installAfterExit(relaunch: Boolean) {
        val file = installerFile ?: throw UpdateFailedException("launch", "the downloaded installer is missing")
        runDetachedPowerShell(
            if (exeSetup) exeScript(
                file,
                appProcessIds(launcher),
                relaunch,
                expectedSha256 = packageSha256,
                cleanupDir = file.parentFile,
            )
            else msiScript(file, appProcessIds(launcher), relaunch, file.parentFile)
        )
    }

    // MSI script without a cleanup directory.
    internal fun script(msi: File, pids: List<Long>, relaunch: Boolean): String =
        msiScript(msi, pids, relaunch)

    /**
     * The msiexec script: wait for the app to exit → unblock → msiexec
     * /passive /norestart with a log → derive the outcome → delete the
     * package → relaunch or record the outcome.
     */
    internal fun msiScript(
        msi: File,
        pids: List<Long>,
        relaunch: Boolean,
        cleanupDir: File? = null,
    ): String = buildString {
        append(psWaitForAppExit(pids))
        append("Unblock-File -LiteralPath ${psQuoted(msi.path)} -ErrorAction SilentlyContinue; ")
        // /le writes an error log; on failure its last non-empty line becomes
        // the failure detail.
        append("\$log = Join-Path \$env:TEMP 'MeldeRia-msiexec.log'; ")
        // Drops a stale log so a previous run's last line can't become this run's failure detail.
        append("Remove-Item -LiteralPath \$log -Force -ErrorAction SilentlyContinue; ")
        append(psStartWait("msiexec.exe", """('/i "' + ${psQuoted(msi.path)} + '" /passive /norestart /le "' + ${'$'}log + '"')"""))
        // Exit codes -2 and -3 are reported as a launch failure; any other code is reported as an
        // install failure.
        append("if (\$code -in -2, -3) { \$stage = 'launch' } else { \$stage = 'install' }; ")
        // 3010 is msiexec's "success, restart required", which /norestart defers, so it counts as
        // success.
        append("\$ok = \$code -in 0, 3010; ")
        append("if (-not \$ok -and -not \$detail -and (Test-Path -LiteralPath \$log)) { ")
        // Blank lines are filtered out, and @() keeps a one-line log as an array for
        // Select-Object.
        append("\$line = @(Get-Content -LiteralPath \$log -ErrorAction SilentlyContinue | Where-Object { \$_.Trim() }) | Select-Object -Last 1; ")
        append("if (\$line) { \$detail = ([string]\$line).Trim() } ")
        append("}; ")
        append("if (-not \$ok -and -not \$detail) { \$detail = \"exit code \$code\" }; ")
        // The package is deleted whether or not the install succeeded.
        append("Remove-Item -LiteralPath ${psQuoted(msi.path)} -ErrorAction SilentlyContinue; ")
        append(psRemoveDir(cleanupDir))
        if (relaunch) append(psRelaunch(launcher, args, version.orEmpty())) else append(psWriteOutcome(version.orEmpty()))
    }

    /** The setup EXE script: runs the installer silently into the resolved install directory. */
    internal fun exeScript(
        exe: File,
        pids: List<Long>,
        relaunch: Boolean,
        home: String = System.getProperty("user.home").orEmpty(),
        env: (String) -> String? = System::getenv,
        expectedSha256: String? = null,
        cleanupDir: File? = null,
    ): String = buildString {
        val dir = resolveWindowsInstallDir(launcher, home = home, env = env)
        // Relaunch the running executable if it already sits in a safe install
        // directory, otherwise the one in the target directory.
        val relaunchExe = if (isSafeWindowsInstallDir(parentDirOf(launcher), home, env))
            launcher else File(dir, "MeldeRia.exe")
        // The installer is told to run silently into the same directory that the relaunch path is
        // derived from.
        val installedArgs = windowsCommandLine(listOf("--silent", "--dir", dir.path))
        val status = updateStatusFile().path
        append(psWaitForAppExit(pids))
        append("Unblock-File -LiteralPath ${psQuoted(exe.path)} -ErrorAction SilentlyContinue; ")
        // Clears the status file so only the setup from this run can supply the failure detail.
        append("Remove-Item -LiteralPath ${psQuoted(status)} -Force -ErrorAction SilentlyContinue; ")
        append(psStartWait(exe.path, psQuoted(installedArgs), dir.path, expectedSha256))
        append("if (\$code -in -2, -3) { \$stage = 'launch' } else { \$stage = 'install' }; ")
        append("\$ok = \$code -in 0, 3010; ")
        append("if (-not \$ok -and (Test-Path -LiteralPath ${psQuoted(status)})) { ")
        // Adding '' turns a missing or unreadable file's $null into an empty string, so Trim still
        // works.
        append("\$fromSetup = ((Get-Content -LiteralPath ${psQuoted(status)} -Encoding UTF8 -Raw -ErrorAction SilentlyContinue) + '').Trim(); ")
        append("if (\$fromSetup) { \$detail = \$fromSetup } ")
        append("}; ")
        append("if (-not \$ok -and -not \$detail) { \$detail = \"exit code \$code\" }; ")
        append("Remove-Item -LiteralPath ${psQuoted(exe.path)} -ErrorAction SilentlyContinue; ")
        append(psRemoveDir(cleanupDir))
        if (relaunch) append(psRelaunch(relaunchExe, args, version.orEmpty())) else append(psWriteOutcome(version.orEmpty()))
    }
}

/** Exit code the elevated child uses when the installer's hash no longer matches. */
const val PS_INSTALLER_CHANGED = -4

/**
 * Splits a Windows command line into argv the way `CommandLineToArgvW` does, so
 * `MeldeRia.exe --fullscreen` comes back as `["MeldeRia.exe", "--fullscreen"]`
 * instead of one token. The backslash rules exist so a quoted path can end in a
 * backslash.
 */
fun splitWindowsCommandLine(command: String): List<String> {
    val args = mutableListOf<String>()
    var i = 0
    val n = command.length
    while (i < n) {
        while (i < n && (command[i] == ' ' || command[i] == '\t')) i++
        if (i >= n) break
        val arg = StringBuilder()
        var quoted = false
        while (i < n) {
            if (command[i] == '\\') {
                var slashes = 0
                while (i < n && command[i] == '\\') {
                    slashes++
                    i++
                }
                // Example: `"C:\dir\\"` yields `C:\dir\`, because the two backslashes collapse to
                // one and the quote closes the quoted part.
                if (i < n && command[i] == '"') {
                    // 2n backslashes before a quote are n literal ones; an odd one escapes the quote.
                    arg.append("\\".repeat(slashes / 2))
                    if (slashes % 2 == 1) {
                        arg.append('"')
                    } else {
                        quoted = !quoted
                    }
                    i++
                    continue
                }
                // Backslashes not followed by a quote are always literal, so `C:\dir\x` passes
                // through unchanged.
                arg.append("\\".repeat(slashes))
                continue
            }
            if (command[i] == '"') {
                quoted = !quoted
                i++
                continue
            }
            // Whitespace ends the argument only outside quotes.
            if (!quoted && (command[i] == ' ' || command[i] == '\t')) break
            arg.append(command[i])
            i++
        }
        // The argument is added even when empty, so `""` survives as an empty argument.
        args.add(arg.toString())
    }
    return args
}

/** Rebuilds a command line from argv, quoting only what needs it. A path with a
 *  space (`C:\Program Files\…`) must survive the round trip. */
fun windowsCommandLine(args: List<String>): String = args.joinToString(" ") { arg ->
    if (arg.isNotEmpty() && arg.none { it == ' ' || it == '\t' || it == '"' }) {
        // This is only reached for a non-empty argument with no space, tab or quote. An empty
        // argument is quoted as `""` so it isn't dropped.
        arg
    } else buildString {
        append('"')
        // Backslashes are counted and held back, because how many to emit depends on whether a
        // quote follows. Example: `a\"b` becomes `"a\\\"b"`.
        var slashes = 0
        for (c in arg) when (c) {
            '\\' -> slashes++
            '"' -> {
                append("\\".repeat(slashes * 2 + 1)) // 2n: the n backslashes escaped, +1 escapes the quote
                slashes = 0
                append(c)
            }
            else -> {
                // A backslash run not followed by a quote is emitted as-is.
                append("\\".repeat(slashes))
                slashes = 0
                append(c)
            }
        }
        // Trailing backslashes are doubled so they don't escape the closing quote.
        append("\\".repeat(slashes * 2))
        append('"')
    }
}

/** PowerShell's `-EncodedCommand`: Base64 over the script's UTF-16LE bytes. */
fun psEncodedCommand(script: String): String =
    Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))

/**
 * Starts PowerShell detached with [script] as an encoded command and returns at
 * once. Throws only when PowerShell itself couldn't be started.
 */
fun runDetachedPowerShell(script: String) {
    // The encoded form needs no command-line quoting, whatever characters the script contains.
    val encoded = psEncodedCommand(script)
    try {
        // Output and error are discarded so the child never blocks on an unread pipe. Nothing
        // waits on the process.
        ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive",
            "-WindowStyle", "Hidden",
            "-EncodedCommand", encoded,
        )
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    } catch (e: IOException) {
        // A blank exception message is replaced with a fixed one so the failure always carries a
        // detail.
        throw UpdateFailedException("launch", e.message?.ifBlank { null } ?: "couldn't start PowerShell")
    }
}

/** Sets `\$fail` to the per-user update failure file. */
fun psFailureFile(): String =
    "\$base = [Environment]::GetFolderPath('LocalApplicationData'); " +
        "if (-not \$base) { \$base = Join-Path \$env:USERPROFILE 'AppData\\Local' }; " +
        "\$fail = Join-Path \$base 'MeldeRia\\update-failure.txt'; "

/**
 * Records how the install ended: removes the failure file on `\$ok`, otherwise
 * writes version, stage, exit code and a single-line detail into it.
 */
fun psWriteOutcome(version: String): String = psFailureFile() +
    "if (\$ok) { " +
        "Remove-Item -LiteralPath \$fail -Force -ErrorAction SilentlyContinue " +
    "} else { " +
        "if (-not \$stage) { \$stage = 'install' }; " +
        "if (\$null -eq \$code) { \$code = -1 }; " +
        "\$clean = (([string]\$detail) -replace '[\\r\\n|]+',' ').Trim(); " +
        "\$parent = Split-Path -Parent \$fail; " +
        "if (-not (Test-Path -LiteralPath \$parent)) { New-Item -ItemType Directory -Force -Path \$parent | Out-Null }; " +
        "Set-Content -LiteralPath \$fail -Encoding utf8 -Value @(" +
            "('version=' + ${psQuoted(version)}), " +
            "('stage=' + \$stage), " +
            "('exit=' + \$code), " +
            "('detail=' + \$clean)); " +
    "}; "

/**
 * Brings the app back and tells it how the update ended, through the
 * `MELDERIA_UPDATE_FAILED` environment variable.
 */
fun psRelaunch(launcher: File, args: List<String>, version: String): String =
    psWriteOutcome(version) +
        "if (\$ok) { \$env:MELDERIA_UPDATE_FAILED = \$null } else { " +
            "if (\$null -eq \$code) { \$code = -1 }; " +
            "if (-not \$stage) { \$stage = 'install' }; " +
            "\$clean = (([string]\$detail) -replace '[\\r\\n|]+',' ').Trim(); " +
            "\$sig = ${psQuoted(version)} + '|stage=' + \$stage + '|exit=' + \$code; " +
            "if (\$clean) { \$sig = \$sig + '|' + \$clean }; " +
            "\$env:MELDERIA_UPDATE_FAILED = \$sig; " +
        "}; " +
        "try { " +
            psNewProcess(launcher.path, if (args.isEmpty()) null else psQuoted(windowsCommandLine(args))) +
            "\$null = [System.Diagnostics.Process]::Start(\$psi); " +
        // A failed restart after a successful install is recorded as a failure too.
        " } catch { if (\$ok) { \$ok = \$false; \$stage = 'restart'; \$code = -3; \$detail = \$_.Exception.Message; " + psWriteOutcome(version) + "} }; "

/**
 * Starts [file] and waits, capturing the outcome into `\$p`/`\$code`/`\$detail`.
 * Never throws into the calling script. [argumentsExpr] is an already-built
 * PowerShell expression. When [elevateIfNeededDir] is given, the start is routed
 * through an elevated PowerShell if that directory isn't writable.
 */
fun psStartWait(
    file: String,
    argumentsExpr: String,
    elevateIfNeededDir: String? = null,
    expectedSha256: String? = null,
): String {
    // A blank hash is treated the same as no hash, so no check is emitted.
    val sha = expectedSha256?.takeIf { it.isNotBlank() }
    // Every outcome variable is reset here, so a failure before Start leaves stage 'launch' and
    // code -1 rather than values from an earlier step.
    return "\$p = \$null; \$stage = 'launch'; \$code = -1; \$detail = ''; \$ok = \$false; " +
        "try { " +
            psNewProcess(file, argumentsExpr) +
            (if (elevateIfNeededDir.isNullOrBlank()) "" else psElevateIfUnwritable(elevateIfNeededDir, file, argumentsExpr, sha)) +
            "\$p = [System.Diagnostics.Process]::Start(\$psi); " +
            "if (\$null -eq \$p) { \$code = -2; \$detail = 'the installer returned no process' } " +
            "else { \$p.WaitForExit(); " +
            "if (\$null -eq \$p.ExitCode) { \$code = -2; \$detail = 'the installer returned no exit code' } " +
            "else { \$code = \$p.ExitCode; " +
            (if (sha == null || elevateIfNeededDir.isNullOrBlank()) "" else "if (\$needAdmin -and \$code -eq ${PS_INSTALLER_CHANGED} -and -not \$detail) { \$detail = 'the installer changed after it was checked' }; ") +
            // 1223 = ERROR_CANCELLED: the UAC prompt was declined.
            "if (\$code -eq 1223 -and -not \$detail) { \$detail = 'the permission prompt was declined' } } } " +
        "} catch { \$detail = \$_.Exception.Message; \$code = -3 }; "
}

/**
 * With UseShellExecute off the file is started directly, not through a shell association. A null
 * argumentsExpr leaves Arguments unset.
 */
private fun psNewProcess(file: String, argumentsExpr: String?): String =
    "\$psi = New-Object System.Diagnostics.ProcessStartInfo; " +
        "\$psi.FileName = ${psQuoted(file)}; " +
        (if (argumentsExpr == null) "" else "\$psi.Arguments = $argumentsExpr; ") +
        "\$psi.UseShellExecute = \$false; "

/**
 * Probes whether [dir] (or its nearest existing ancestor) is writable and, if
 * not, replaces `\$psi` with an elevated PowerShell that runs [file] and exits
 * with its exit code. With [sha256], the installer's hash is checked before
 * either start.
 */
private fun psElevateIfUnwritable(
    dir: String,
    file: String,
    argumentsExpr: String,
    sha256: String? = null,
): String {
    // This runs inside the elevated child. Checking the hash there means the file it starts is the
    // one it checked, and it reports a mismatch through its exit code.
    val body = "\$ErrorActionPreference = 'Stop'; " +
        (if (sha256 == null) "" else "if ${psHashDiffers(file, sha256)} { exit $PS_INSTALLER_CHANGED }; ") +
        psNewProcess(file, argumentsExpr) +
        "\$p = [System.Diagnostics.Process]::Start(\$psi); " +
        "if (\$null -eq \$p) { exit 2 }; " +
        "\$p.WaitForExit(); " +
        "if (\$null -eq \$p.ExitCode) { exit 2 }; " +
        "exit \$p.ExitCode"

    // Encoding the body means the child's single Arguments string needs no quoting for the file
    // path or its arguments.
    val b64 = psEncodedCommand(body)

    // Walk up to an existing directory, then try writing a probe file into it.
    val probe = psQuoted(dir)
    // The target directory may not exist yet, so the probe walks up to the nearest existing
    // ancestor. It stops at the root, where Split-Path returns empty or the same path. If nothing
    // exists, $needAdmin stays false.
    return "\$probeDir = $probe; " +
        "while (\$probeDir -and -not (Test-Path -LiteralPath \$probeDir)) { " +
            "\$parent = Split-Path -Parent \$probeDir; " +
            "if (-not \$parent -or \$parent -eq \$probeDir) { break }; " +
            "\$probeDir = \$parent }; " +
        "\$needAdmin = \$false; " +
        "if (\$probeDir -and (Test-Path -LiteralPath \$probeDir)) { " +
            "try { " +
                "\$probe = Join-Path \$probeDir ('.yptv-write-' + [guid]::NewGuid().ToString('n')); " +
                "[IO.File]::WriteAllText(\$probe, ''); " +
                "Remove-Item -LiteralPath \$probe -Force -ErrorAction SilentlyContinue " +
            "} catch { \$needAdmin = \$true } " +
        "}; " +
        "if (\$needAdmin) { " +
        (if (sha256 == null) "" else "if ${psHashDiffers(file, sha256)} { throw 'the installer changed after it was checked' }; ") +
        "\$psi = New-Object System.Diagnostics.ProcessStartInfo; " +
        "\$psi.FileName = 'powershell.exe'; " +
        "\$psi.Arguments = ${psQuoted("-NoProfile -NonInteractive -ExecutionPolicy Bypass -EncodedCommand $b64")}; " +
        // The runas verb only takes effect with UseShellExecute.
        "\$psi.UseShellExecute = \$true; " +
        "\$psi.Verb = 'runas'; " +
        "\$psi.WindowStyle = [System.Diagnostics.ProcessWindowStyle]::Hidden; " +
        "}; "
}

/** Recursive delete of [dir], ignoring errors; empty when there is nothing to delete. */
fun psRemoveDir(dir: File?): String =
    if (dir == null) "" else "Remove-Item -LiteralPath ${psQuoted(dir.path)} -Recurse -Force -ErrorAction SilentlyContinue; "

/**
 * The expression is parenthesized so it can follow `if` directly. PowerShell's -ne compares
 * strings case-insensitively, so a lowercase expected hash still matches Get-FileHash's uppercase
 * hex.
 */
private fun psHashDiffers(file: String, sha256: String): String =
    "((Get-FileHash -LiteralPath ${psQuoted(file)} -Algorithm SHA256).Hash -ne ${psQuoted(sha256)})"

/** Waits for the given processes and any running MeldeRia process to exit. */
fun psWaitForAppExit(pids: List<Long>): String = buildString {
    // With an empty list, Wait-Process -Id is skipped entirely. The comma-joined ids form a
    // PowerShell array.
    if (pids.isNotEmpty()) {
        append("Wait-Process -Id ${pids.joinToString(",")} -ErrorAction SilentlyContinue; ")
    }
    // This also waits for app instances whose ids weren't passed in.
    append("Get-Process -Name 'MeldeRia' -ErrorAction SilentlyContinue | Wait-Process -ErrorAction SilentlyContinue; ")
    // The two-second pause always runs, even when no process was found.
    append("Start-Sleep -Seconds 2; ")
}
