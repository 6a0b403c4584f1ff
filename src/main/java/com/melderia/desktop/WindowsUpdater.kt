package com.melderia.desktop

import com.melderia.update.Update
import com.melderia.update.UpdateFailedException
import com.melderia.update.UpdateInstaller
import java.io.File

/**
 * Downloads a Windows installer (an MSI or a setup EXE) and runs it from a
 * detached PowerShell script once the app has exited, then relaunches the app
 * or records the outcome.
 */
class WindowsUpdater(
    private val launcher: File,
    private val args: List<String>,
) : UpdateInstaller {

    private var msiFile: File? = null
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
        // Despite its name, this also holds the setup EXE. installAfterExit fails if download has
        // not completed first.
        msiFile = downloadIntoNewDir(selected, fileName, progress)
        packageSha256 = selected.sha256
        version = update.version
    }

    override fun installAfterExit(relaunch: Boolean) {
        val file = msiFile ?: throw UpdateFailedException("launch", "the downloaded installer is missing")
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
        val relaunchExe = if (isSafeWindowsInstallDir(launcher.parentDirOf(), home, env))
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
