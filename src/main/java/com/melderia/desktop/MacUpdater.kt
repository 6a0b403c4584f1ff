package com.melderia.desktop

import com.melderia.update.Update
import com.melderia.update.UpdateFailedException
import com.melderia.update.UpdateInstaller
import java.io.File

/**
 * Downloads the disk image, then hands the bundle swap to a detached shell script that runs after
 * this process exits; dmg and version carry over between the two calls.
 */
internal class MacUpdater(
    private val launcher: File,
    private val args: List<String>,
) : UpdateInstaller {

    private var dmg: File? = null
    private var version: String? = null

    override suspend fun download(update: Update, progress: (Float) -> Unit) {
        // The fields are set only once the download returns, so if no download ever finished,
        // installAfterExit has no disk image to use.
        dmg = downloadIntoNewDir(update, "MeldeRia-${update.version}.dmg", progress)
        version = update.version
    }

    override fun installAfterExit(relaunch: Boolean) {
        // Reported as stage "launch", because no script has started yet.
        val dmg = this.dmg ?: throw UpdateFailedException("launch", "the downloaded disk image is missing")
        // the swap script lives next to the dmg in the per-update directory, so cleanup
        // can take the whole directory
        val dir = dmg.parentFile
        val swap = File(dir, "melderia-swap.sh").apply { writeText(swapScript()) }
        // The current pid lets the script wait for this process to exit before touching the
        // bundle. A null version becomes an empty ver.
        runDetachedShell(
            script(dmg, launcher, swap, args, version.orEmpty(), ProcessHandle.current().pid(), relaunch, cleanupDir = dir),
            "melderia-update.sh",
        )
    }

    companion object {
        /**
         * Copies the new bundle beside the live one and swaps it into place, so the old bundle is only
         * removed once the new copy is complete, and restored if the final move fails.
         * argv: $1 = source, $2 = destination.
         */
        fun swapScript(): String = """
            set -e
            rm -rf "$2.new"
            ditto "$1" "$2.new"
            rm -rf "$2.old"
            mv "$2" "$2.old"
            mv "$2.new" "$2" || { mv "$2.old" "$2"; exit 1; }
            rm -rf "$2.old"
        """.trimIndent() + "\n"

        /**
         * The detached update script: waits for [pid] to exit, mounts [dmg], swaps its `.app` into the
         * bundle holding [launcher] (asking for administrator rights when the bundle isn't writable),
         * cleans up, records a failure, and optionally relaunches.
         */
        fun script(
            dmg: File,
            launcher: File,
            swap: File,
            args: List<String>,
            version: String,
            pid: Long,
            relaunch: Boolean,
            cleanupDir: File? = null,
        ): String {
            // Throws IllegalArgumentException when the launcher is not at
            // <name>.app/Contents/MacOS/<launcher>.
            val bundle = requireNotNull(bundleOf(launcher)) { "not in an .app bundle: $launcher" }
            val app = shellQuoted(bundle.invariantSeparatorsPath)
            // $src stays a shell variable, expanded when the script runs, because the .app path is
            // known only after mounting.
            val swapCmd = "/bin/sh ${shellQuoted(swap.invariantSeparatorsPath)} \"\$src\" $app"
            // Runs the swap script with administrator privileges through osascript.
            val escalation = """
                set src to system attribute "MELDERIA_SRC"
                do shell script "/bin/sh " & quoted form of ${appleQuoted(swap.invariantSeparatorsPath)} & " " & quoted form of src & " " & quoted form of ${appleQuoted(bundle.invariantSeparatorsPath)} with administrator privileges
            """.trimIndent()
            val relaunchCmd = buildString {
                append(shellQuoted(launcher.invariantSeparatorsPath))
                args.forEach { append(" ${shellQuoted(it)}") }
            }
            // Empty args add nothing; otherwise each argument is quoted and passed after --args,
            // which open forwards to the app.
            val appArgs = if (args.isEmpty()) "" else " --args" + args.joinToString("") { " ${shellQuoted(it)}" }
            return buildString {
                // Polls every half second until the pid is gone, so the bundle is never replaced
                // while still running.
                appendLine("while kill -0 $pid 2>/dev/null; do sleep 0.5; done")
                appendLine("ok=0")
                // stage stays unpack until a swap is attempted; code and detail carry the failing
                // step into the failure record.
                appendLine("stage=unpack")
                appendLine("code=0")
                appendLine("detail=")
                appendLine("ver=${shellQuoted(version)}")
                appendLine("failfile=\"\$HOME/Library/Application Support/MeldeRia/update-failure.txt\"")
                appendLine("mnt=\$(mktemp -d \"\${TMPDIR:-/tmp}/MeldeRia-update.XXXXXX\")")
                appendLine("attach_log=\$(hdiutil attach -nobrowse -readonly -noautoopen -mountpoint \"\$mnt\" ${shellQuoted(dmg.invariantSeparatorsPath)} 2>&1)")
                appendLine("attach_code=\$?")
                appendLine("if [ \"\$attach_code\" -ne 0 ]; then")
                appendLine("  code=\$attach_code")
                appendLine("  detail=\$attach_log")
                appendLine("else")
                // Only a .app at the top of the image counts; the first match is used.
                appendLine("  src=\$(find \"\$mnt\" -maxdepth 1 -name '*.app' | head -n 1)")
                appendLine("  if [ -z \"\$src\" ]; then")
                appendLine("    code=1")
                appendLine("    detail='the disk image has no application'")
                // The swap renames entries inside the bundle's parent, so both the parent and the
                // bundle must be writable.
                appendLine("  elif [ -w \"\$(dirname $app)\" ] && [ -w $app ]; then")
                appendLine("    stage=replace")
                appendLine("    swap_log=\$($swapCmd 2>&1)")
                appendLine("    swap_code=\$?")
                appendLine("    if [ \"\$swap_code\" -eq 0 ]; then ok=1; else code=\$swap_code; detail=\$swap_log; fi")
                appendLine("  else")
                // No write access to the bundle: ask for administrator rights to run the swap.
                appendLine("    stage=replace")
                // The source path goes through the environment, read by system attribute, so it is
                // never spliced into the AppleScript text.
                appendLine("    admin_log=\$(MELDERIA_SRC=\"\$src\" osascript -e ${shellQuoted(escalation)} 2>&1)")
                appendLine("    admin_code=\$?")
                appendLine("    if [ \"\$admin_code\" -eq 0 ]; then ok=1; else code=\$admin_code; detail=\$admin_log; fi")
                appendLine("  fi")
                // A forced detach follows if the normal one fails.
                appendLine("  hdiutil detach \"\$mnt\" -quiet || hdiutil detach \"\$mnt\" -force -quiet")
                appendLine("fi")
                // rmdir removes the mount point only when it is empty, which it is not while still
                // mounted.
                appendLine("rmdir \"\$mnt\" 2>/dev/null")
                // The disk image and swap script are deleted whether or not the swap worked, so a
                // retry must download again.
                appendLine("rm -f ${shellQuoted(dmg.invariantSeparatorsPath)} ${shellQuoted(swap.invariantSeparatorsPath)}")
                if (cleanupDir != null) {
                    // Succeeds only once the directory is empty; any leftover file keeps it.
                    appendLine("rmdir ${shellQuoted(cleanupDir.invariantSeparatorsPath)} 2>/dev/null")
                }
                // Runs before any relaunch, so the outcome is recorded first.
                appendLine(shRecordFailure())
                if (relaunch) {
                    // On success, open the new bundle without any inherited failure marker; otherwise
                    // relaunch the launcher with the failure passed in the environment.
                    appendLine("if [ \"\$ok\" = 1 ]; then")
                    // Keeps the new app from inheriting a failure marker from this script's
                    // environment.
                    appendLine("  unset MELDERIA_UPDATE_FAILED")
                    // If `open` fails, record that as a restart failure and fall back to the launcher.
                    appendLine("  open_log=\$(open -n $app$appArgs 2>&1)")
                    appendLine("  open_code=\$?")
                    appendLine("  if [ \"\$open_code\" -ne 0 ]; then")
                    appendLine("    code=\$open_code")
                    appendLine("    stage=restart")
                    appendLine("    detail=\$open_log")
                    appendLine("    ok=0")
                    // Emitted again because stage, code and detail changed after the first record.
                    append(shRecordFailure().prependIndent("    "))
                    // nohup with & detaches the fallback launcher from this script.
                    appendLine("    MELDERIA_UPDATE_FAILED=\"\$ver|stage=\$stage|exit=\$code|\$detail_one\" nohup $relaunchCmd >/dev/null 2>&1 &")
                    appendLine("  fi")
                    appendLine("else")
                    appendLine("  MELDERIA_UPDATE_FAILED=\"\$ver|stage=\$stage|exit=\$code|\$detail_one\" nohup $relaunchCmd >/dev/null 2>&1 &")
                    appendLine("fi")
                }
            }
        }

        /** The `.app` directory `launcher` lives in (`<name>.app/Contents/MacOS/<launcher>`), or null. */
        fun bundleOf(launcher: File): File? {
            val macOs = launcher.parentFile ?: return null
            val contents = macOs.parentFile ?: return null
            val bundle = contents.parentFile ?: return null
            // For /X/Y.app/Contents/MacOS/run the result is /X/Y.app; any other layout, or too few
            // parents, gives null.
            return bundle.takeIf { macOs.name == "MacOS" && contents.name == "Contents" && it.name.endsWith(".app") }
        }

        /**
         * Backslashes are escaped before quotes, so the backslashes added for quotes are not
         * doubled; a"b becomes "a\"b".
         */
        private fun appleQuoted(s: String) = "\"${s.replace("\\", "\\\\").replace("\"", "\\\"")}\""
    }
}
