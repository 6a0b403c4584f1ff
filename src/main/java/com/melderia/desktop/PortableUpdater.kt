package com.melderia.desktop

import com.melderia.update.Update
import com.melderia.update.UpdateFailedException
import com.melderia.update.UpdateInstaller
import java.io.File

/**
 * Desktop [UpdateInstaller] for a portable install.
 *
 * The zip created in [download] is Expand-Archive'd **off to the side** by
 * `script`, then only its contents are copied over the install folder — so the
 * `app`/`runtime` dirs are swapped without ever deleting the folder the app lives
 * in. The swap runs in a detached PowerShell after this process exits.
 */
class PortableUpdater(
    private val launcher: File,
    private val args: List<String>,
) : UpdateInstaller {

    private var zip: File? = null
    private var version: String? = null

    /** Download the portable asset into a fresh directory. */
    override suspend fun download(update: Update, progress: (Float) -> Unit) {
        zip = downloadIntoNewDir(update, "MeldeRia-${update.version}-portable.zip", progress)
        version = update.version
    }

    override fun installAfterExit(relaunch: Boolean) {
        // Requires download to have run first, otherwise there is no archive to apply.
        val z = zip ?: throw UpdateFailedException("launch", "the downloaded archive is missing")
        val target = parentDirOf(launcher)
        // This check runs before any script is built, so an unsafe folder is never touched.
        if (!isSafePortableDir(target)) {
            throw UpdateFailedException(
                "replace",
                "Couldn't replace files in ${target?.path ?: launcher.path}: unsafe portable folder",
            )
        }
        // The archive's own directory is the fresh scratch dir from download, removed once
        // applied.
        val script = script(z, launcher, args, version ?: "", appProcessIds(launcher), relaunch, z.parentFile)
        runDetachedPowerShell(script)
    }

    companion object {
        /** The bundles swapped on update; `data/` is never in this list. */
        val REPLACED = listOf("app", "runtime")

        /**
         * PowerShell run after this process exits. Three phases:
         *  1. **Unpack to temp** ([REPLACED] not touched yet): Expand-Archive the
         *     portable zip to a temp dir and verify it carries the launcher exe.
         *  2. **Replace**: stash the live [REPLACED] dirs as `.old`, copy the new
         *     contents in (except `data`), then drop the `.old` dirs. On a failure
         *     part-way, the `.old` dirs are rolled back.
         *  3. **Finish**: delete the temp dir, the archive and [cleanupDir]; then
         *     relaunch the exe with [args] if [relaunch], else write the outcome.
         */
        fun script(
            zip: File,
            launcher: File,
            args: List<String>,
            version: String,
            pids: List<Long>,
            relaunch: Boolean,
            /** The update scratch dir (holds the archive) — removed once applied. */
            cleanupDir: File? = null,
        ): String {
            val dir = parentDirOf(launcher) ?: launcher.absoluteFile.parentFile
            return buildString {
                // Wait first, because files held by the running app cannot be replaced.
                append(psWaitForAppExit(pids))
                append("Unblock-File -LiteralPath ${psQuoted(zip.path)} -ErrorAction SilentlyContinue; ")
                append("\$ok = \$false; \$code = -1; \$detail = ''; \$stage = 'unpack'; ")
                append("\$dir = ${psQuoted(dir?.path ?: launcher.parent.orEmpty())}; ")
                append("\$tmp = Join-Path \$env:TEMP ('MeldeRia-update-' + [guid]::NewGuid()); ")
                append("try { ")
                append("Expand-Archive -LiteralPath ${psQuoted(zip.path)} -DestinationPath \$tmp -Force -ErrorAction Stop; ")
                // The exe may sit at the archive root or inside one top-level folder. Otherwise
                // the first directory is tried.
                append("\$src = if (Test-Path -LiteralPath (Join-Path \$tmp ${psQuoted(launcher.name)})) ")
                append("{ \$tmp } else { (Get-ChildItem -LiteralPath \$tmp -Directory | Select-Object -First 1).FullName }; ")
                // Throwing here skips to the outer catch while $stage is still 'unpack', so the
                // install folder stays untouched.
                append("if (-not \$src -or -not (Test-Path -LiteralPath (Join-Path \$src ${psQuoted(launcher.name)}))) ")
                append("{ throw 'the archive has no MeldeRia.exe' }; ")
                append("\$stage = 'replace'; ")
                append("try { ")
                // Stash each live bundle (clear any stale .old first), then copy the
                // new ones in wholesale — never delete a whole bundle dir outright.
                append("foreach (\$n in ${REPLACED.joinToString(",") { psQuoted(it) }}) { ")
                // A leftover .old from an earlier run is cleared so the following Move-Item can
                // take that name.
                append("\$d = Join-Path \$dir \$n; Remove-Item -LiteralPath (\$d + '.old') -Recurse -Force -ErrorAction SilentlyContinue; ")
                append("if (Test-Path -LiteralPath \$d) { Move-Item -LiteralPath \$d -Destination (\$d + '.old') -Force -ErrorAction Stop } }; ")
                // Copy the unpacked content over the install folder, skipping the
                // data folder `data/`.
                append("Get-ChildItem -LiteralPath \$src -Force | Where-Object { \$_.Name -ne 'data' } | ")
                // Everything except `data` is copied over in place. Files outside REPLACED are
                // overwritten rather than stashed, so rollback cannot restore them.
                append("Copy-Item -Destination \$dir -Recurse -Force -ErrorAction Stop; ")
                append("\$ok = \$true; \$code = 0 ")
                append("} catch { ")
                append("\$detail = \$_.Exception.Message; \$code = 1; ")
                // Roll back any bundle dir we already stashed so the install is
                // left complete, not half-replaced.
                append("foreach (\$n in ${REPLACED.joinToString(",") { psQuoted(it) }}) { ")
                // Only bundles that were actually stashed get restored. Whatever was partly copied
                // in is removed first.
                append("\$d = Join-Path \$dir \$n; if (Test-Path -LiteralPath (\$d + '.old')) ")
                append("{ Remove-Item -LiteralPath \$d -Recurse -Force -ErrorAction SilentlyContinue; Move-Item -LiteralPath (\$d + '.old') -Destination \$d -Force } } ")
                append("}; ")
                // Only on success drop the stashed old bundle dirs.
                append("if (\$ok) { foreach (\$n in ${REPLACED.joinToString(",") { psQuoted(it) }}) { ")
                // Failures are ignored here. A .old left behind is cleared at the start of the
                // next update.
                append("Remove-Item -LiteralPath (Join-Path \$dir (\$n + '.old')) -Recurse -Force -ErrorAction SilentlyContinue } } ")
                append("} catch { \$detail = \$_.Exception.Message; \$code = 1 }; ")

                // Cleanup the temp extract and the consumed archive, then relaunch.
                append("Remove-Item -LiteralPath \$tmp -Recurse -Force -ErrorAction SilentlyContinue; ")
                // Delete the consumed archive.
                append("Remove-Item -LiteralPath ${psQuoted(zip.path)} -ErrorAction SilentlyContinue; ")
                // Delete the whole update dir.
                append(psRemoveDir(cleanupDir))
                // Either the app is relaunched or, when it is not, the outcome is written for
                // later reading.
                append(if (relaunch) psRelaunch(launcher, args, version)
                       else psWriteOutcome(version))
            }
        }
    }
}
