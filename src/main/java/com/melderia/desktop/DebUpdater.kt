package com.melderia.desktop

import com.melderia.update.Update
import com.melderia.update.UpdateFailedException
import com.melderia.update.UpdateInstaller
import java.io.File

/**
 * Linux installer: downloads the matching `.deb` and, once the app has exited, installs it with
 * `pkexec apt-get` when pkexec is available, otherwise hands it to `xdg-open`.
 */
class DebUpdater(
    private val launcher: File,
    private val args: List<String>,
    private val hasPkexec: () -> Boolean = { onPath("pkexec") },
) : UpdateInstaller {

    private var deb: File? = null

    /** Version of the downloaded package. */
    private var version: String? = null

    override suspend fun download(update: Update, progress: (Float) -> Unit) {
        val name = "melderia_${update.version}_amd64.deb"
        val file = downloadIntoNewDir(update, name, progress, true)
        // Readable by everyone, not only the owner.
        file.setReadable(true, /* ownerOnly = */ false)

        deb = file
        version = update.version
    }

    /** Starts a detached script that waits for this process to exit, installs the package and optionally relaunches. */
    override fun installAfterExit(relaunch: Boolean) {
        // Fails when called before a download has finished, since deb is only set at the end of
        // download.
        val deb = deb ?: throw UpdateFailedException(
            "launch", "the downloaded package is missing",
        )

        runDetachedShell(
            script(
                deb,
                launcher,
                args,
                version = version ?: "",
                pid = ProcessHandle.current().pid(),
                relaunch = relaunch,
                pkexec = hasPkexec(),
                cleanupDir = deb.parentFile,
            ),
            "melderia-update.sh",
        )
    }

    companion object {
        /**
         * Builds the shell script the detached process runs.
         */
        fun script(
            deb: File,
            launcher: File,
            args: List<String>,
            version: String,
            pid: Long,
            relaunch: Boolean,
            pkexec: Boolean,
            /** Folder the download was placed in, removed after a pkexec install if it is empty. */
            cleanupDir: File? = null,
        ): String = buildString {
            val debPath = shellQuoted(deb.invariantSeparatorsPath)
            // Each argument is quoted separately, so arguments containing spaces reach the
            // launcher intact.
            val run = "${shellQuoted(launcher.invariantSeparatorsPath)}${args.joinToString("") { " ${shellQuoted(it)}" }}"

            // Wait until the app process has exited.
            appendLine("while kill -0 $pid 2>/dev/null; do sleep 0.5; done")

            appendLine("ok=0")
            appendLine("code=0")
            appendLine("detail=")
            appendLine("ver=${shellQuoted(version)}")
            // Uses XDG_CONFIG_HOME when set, otherwise falls back to ~/.config.
            appendLine("failfile=\"\${XDG_CONFIG_HOME:-\$HOME/.config}/melderia/update-failure.txt\"")
            // Without pkexec the script exits right after a successful xdg-open, so the app is
            // only relaunched when the hand-off fails.
            if (!pkexec) {
                appendLine("stage=launch")
                appendLine("xdg-open $debPath")
                appendLine("code=\$?")
                appendLine("if [ \"\$code\" -eq 0 ]; then")
                appendLine("  exit 0")
                appendLine("fi")
                appendLine("detail=\"xdg-open exited with code \$code\"")
                appendLine(shRecordFailure())
                if (relaunch) {
                    // Packs version, stage, exit code and detail into one variable, separated by
                    // '|', for the relaunched app.
                    appendLine("MELDERIA_UPDATE_FAILED=\"\$ver|stage=\$stage|exit=\$code|\$detail_one\" nohup $run >/dev/null 2>&1 &")
                }
            } else {
                appendLine("stage=install")
                appendLine("log=\$(mktemp)")
                appendLine("pkexec apt-get install -y $debPath >\"\$log\" 2>&1")
                appendLine("code=\$?")
                appendLine("if [ \"\$code\" -eq 0 ]; then")
                appendLine("  ok=1")
                appendLine("else")
                // Only the last 400 bytes of apt-get output are kept, which is enough for the
                // error lines without carrying the whole log.
                appendLine("  detail=\$(tail -c 400 \"\$log\")")
                appendLine("fi")
                // The package and log are removed after both success and failure, and before the
                // rmdir, so the folder can end up empty.
                appendLine("rm -f \"\$log\" $debPath")
                if (cleanupDir != null) {
                    // rmdir only removes the folder if it is empty.
                    appendLine("rmdir ${shellQuoted(cleanupDir.invariantSeparatorsPath)} 2>/dev/null")
                }
                appendLine(shRecordFailure())
                if (relaunch) {
                    // On success the relaunched app must not see a failure marker, so the variable
                    // is unset rather than left as inherited.
                    appendLine("if [ \"\$ok\" = 1 ]; then")
                    appendLine("  unset MELDERIA_UPDATE_FAILED")
                    appendLine("else")
                    appendLine("  export MELDERIA_UPDATE_FAILED=\"\$ver|stage=\$stage|exit=\$code|\$detail_one\"")
                    appendLine("fi")
                    appendLine("nohup $run >/dev/null 2>&1 &")
                }
            }
        }

        /**
         * Whether an executable [command] exists in one of the directories listed in [path].
         */
        fun onPath(command: String, path: String? = System.getenv("PATH")): Boolean =
            path.orEmpty()
                .split(File.pathSeparatorChar)
                .any { it.isNotEmpty() && File(it, command).canExecute() }
    }
}
