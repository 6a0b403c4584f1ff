package com.melderia.desktop

import com.melderia.data.DesktopPaths
import com.melderia.update.UpdateInstaller
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

const val MS_STORE_ID = "9PDBVR6W069J"

const val FLATPAK_ID = "com.yarmiplay.TV"

const val SNAP_NAME = "melderia"

const val AUR_PACKAGE = "melderia-bin"

/**
 * Each call probes again, and the defaults of installKind and updateSource call it too.
 */
fun getInstalledLauncher(): File? = resolveInstalledLauncher()

fun cleanInstallPath(raw: String?): File? {
    // Double quotes are stripped first, then single ones, each only when present at both ends.
    val value = raw?.trim()?.removeSurrounding("\"")?.removeSurrounding("'")?.trim().orEmpty()
    if (value.isEmpty()) return null
    // Characters below space are control characters.
    if (value.any { it in WINDOWS_INVALID_PATH_CHARS || it < ' ' }) return null
    val colonAt = value.indexOf(':')
    if (colonAt >= 0) {
        // One colon only, at index 1, as a drive letter.
        if (colonAt != 1 || !value[0].isLetter()) return null
        if (value.indexOf(':', colonAt + 1) >= 0) return null
        // "C:relative" is drive-relative, not absolute.
        if (value.length < 3 || (value[2] != '\\' && value[2] != '/')) return null
    }
    // A path without a colon passes unchanged, relative or not.
    return File(value)
}

/**
 * Whether [dir] is a sane place YarmiPlay TV can have been installed to.
 *
 * This refuses anything that is not an ABSOLUTE path. That is the point: on
 * Windows a drive-relative `C:relative\YarmiPlayTV` resolves against the working
 * directory, and a string that merely contains `program files` somewhere is not a
 * Program Files install — testing substrings rather than the root are bypassable.
 *
 * It denies the Windows folder, the roots of Program Files and ProgramData, the
 * user tree, profiles and their container folders, and the locations named by
 * the environment; subfolders below those are allowed.
 */
fun isSafeWindowsInstallDir(
    dir: File?,
    home: String = System.getProperty("user.home").orEmpty(),
    env: (String) -> String? = System::getenv,
): Boolean {
    dir ?: return false
    val cleaned = cleanInstallPath(dir.path) ?: return false
    val norm = normalizeSlashes(cleaned.path)

    // cleanInstallPath guarantees a separator after any drive letter, and here it is already '/'.
    val isDriveAbs = norm.length >= 3 && norm[0].isLetter() && norm[1] == ':' && norm[2] == '/'
    // A UNC path also starts with "/", hence the !isUnc checks on the POSIX branches.
    val isUnc = norm.startsWith("//")
    val isPosixAbs = norm.startsWith("/")
    if (!isDriveAbs && !isUnc && !isPosixAbs) return false

    val segments = norm.trim('/').split('/').filter { it.isNotEmpty() }
    // "C:/" alone is refused, while "C:/Tools" is allowed.
    if (isDriveAbs && segments.size < 2) return false
    // Server plus share plus a folder is the smallest thing that is a real target.
    if (isUnc && segments.size < 3) return false
    // "/" on its own is a filesystem root, not an install dir.
    if (isPosixAbs && !isUnc && segments.isEmpty()) return false

    val lower = norm.lowercase()
    val lowerSegments = segments.map { it.lowercase() }

    if (isDriveAbs) {
        when (lowerSegments[1]) {
            // Windows itself, never an install target.
            "windows" -> return false

            // Program Files, its x86 sibling and ProgramData are allowed, but
            // never the folder itself: only subfolders count.
            "program files", "program files (x86)", "programdata" -> {
                if (lowerSegments.size <= 2) return false
            }

            "users" -> {
                // The Users folder and the profile itself are refused.
                if (lowerSegments.size <= 3) return false
                // Index 3 is the first folder inside the profile, e.g. "desktop" in
                // C:/Users/a/Desktop. The size check above guarantees it exists.
                val profileFolder = lowerSegments[3]

                // A container folder directly in the profile (Desktop, Documents
                // and the rest) is refused; subfolders of it are allowed.
                if (lowerSegments.size == 4 && profileFolder in PROFILE_CONTAINER_NAMES) return false

                // For example, C:/Users/a/AppData/Local (5 segments) and
                // C:/Users/a/AppData/Local/Programs (6) are refused, but
                // C:/Users/a/AppData/Local/MeldeRia is allowed.
                if (profileFolder == "appdata") {
                    // AppData and its direct children are refused, as are
                    // AppData\Local\Programs and AppData\Local\Temp.
                    if (lowerSegments.size <= 5) return false
                    if (lowerSegments.size == 6 && lowerSegments[4] == "local" &&
                        lowerSegments[5] in setOf("programs", "temp")
                    ) return false
                }

                // Any OneDrive folder (including `OneDrive - <org>`) is refused
                // itself, as are its container folders.
                if (profileFolder.startsWith("onedrive")) {
                    if (lowerSegments.size == 4) return false
                    if (lowerSegments.size == 5 && lowerSegments[4] in PROFILE_CONTAINER_NAMES) {
                        return false
                    }
                }
            }
        }
    } else if (isPosixAbs && !isUnc) {
        // On POSIX the users root and the home directories themselves are refused.
        if (lowerSegments[0] in setOf("users", "home") && lowerSegments.size <= 2) return false
    }

    // Profile and system locations known from the environment are refused exactly.
    val forbiddenExact = mutableSetOf<String>()
    fun addForbiddenProfile(profileRaw: String?) {
        val profile = cleanInstallPath(profileRaw) ?: return
        val p = normalizeSlashes(profile.path).lowercase()
        if (p.isEmpty()) return
        forbiddenExact += p
        // The profile's container folders and AppData locations.
        for (folder in PROFILE_CONTAINER_NAMES) forbiddenExact += "$p/$folder"
        forbiddenExact += "$p/appdata/local"
        forbiddenExact += "$p/appdata/roaming"
        forbiddenExact += "$p/appdata/locallow"
        forbiddenExact += "$p/appdata/local/programs"
        forbiddenExact += "$p/appdata/local/temp"
    }
    addForbiddenProfile(home)
    addForbiddenProfile(env("USERPROFILE"))

    for (key in listOf(
        "APPDATA",
        "LOCALAPPDATA",
        "ProgramFiles",
        "ProgramFiles(x86)",
        "ProgramW6432",
        "ProgramData",
        "SystemRoot",
        "windir",
        "TEMP",
        "TMP",
    )) {
        // Values that cleanInstallPath rejects are ignored and add nothing.
        env(key)?.let { cleanInstallPath(it) }?.let { forbiddenExact += normalizeSlashes(it.path).lowercase() }
    }

    for (key in listOf("OneDrive", "OneDriveConsumer", "OneDriveCommercial")) {
        val one = env(key)?.let { cleanInstallPath(it) } ?: continue
        val o = normalizeSlashes(one.path).lowercase()
        forbiddenExact += o
        // Keyed by what the environment actually reports, so commercial
        // accounts with arbitrary names are covered too.
        for (folder in PROFILE_CONTAINER_NAMES) forbiddenExact += "$o/$folder"
    }

    // Only exact matches are refused here, so a "C:/Program Files" taken from the environment is
    // refused while "C:/Program Files/MeldeRia" passes. Both sides went through the same slash
    // normalising and lowercasing.
    return lower !in forbiddenExact
}

/** Backslashes normalised to slashes and the trailing slash dropped, for comparison. */
private fun normalizeSlashes(path: String): String =
    path.replace('\\', '/').trimEnd('/').ifEmpty { "/" }

/**
 * The parent of [file], split on whichever separator the path string itself
 * uses, so a Windows path yields its parent on any OS.
 */
fun parentDirOf(file: File?): File? {
    file ?: return null
    val raw = file.path.trimEnd('/', '\\')
    val sep = maxOf(raw.lastIndexOf('/'), raw.lastIndexOf('\\'))
    // sep must be above 0, so "/App", whose only separator is at index 0, falls through to File.
    if (sep > 0) return File(raw.substring(0, sep))
    // No usable separator: fall back to File, then to the absolute path.
    return file.parentFile ?: file.absoluteFile.parentFile
}

/** The last path component of [file], split on either separator; empty for null. */
private fun nameOf(file: File?): String {
    val raw = file?.path ?: return ""
    return raw.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
}

/**
 * Whether [dir] is a per-machine program location: under a Program Files or
 * ProgramData root named by the environment, or under a folder of that standard
 * name on any drive.
 */
fun isPerMachineInstallDir(dir: File?, env: (String) -> String? = System::getenv): Boolean {
    dir ?: return false
    val cleaned = cleanInstallPath(dir.path) ?: return false
    val lower = normalizeSlashes(cleaned.path).lowercase()
    val roots = listOf("ProgramFiles", "ProgramFiles(x86)", "ProgramW6432", "ProgramData")
        .mapNotNull { env(it)?.let(::cleanInstallPath)?.path?.let(::normalizeSlashes)?.lowercase() }
    // The trailing "/" keeps "c:/program files tools" from matching the root "c:/program files".
    if (roots.any { lower == it || lower.startsWith("$it/") }) return true
    // The standard root names are matched by shape as well, on any drive.
    val segs = lower.trim('/').split('/')
    // Segments are not filtered here, so "C:/Program Files" alone (2 segments) fails the shape
    // test and counts only when it equals an environment root.
    return segs.size >= 3 && segs[0].endsWith(":") && segs[1] in setOf(
        "program files", "program files (x86)", "programdata",
    )
}

/**
 * Whether a portable copy in [dir] may update itself in place: a safe install
 * dir, not a per-machine location, and writable if it exists.
 */
fun isSafePortableDir(
    dir: File?,
    home: String = System.getProperty("user.home").orEmpty(),
    env: (String) -> String? = System::getenv,
): Boolean {
    if (!isSafeWindowsInstallDir(dir, home, env)) return false
    if (isPerMachineInstallDir(dir, env)) return false
    // An existing directory we cannot write to cannot be updated in place.
    if (dir != null && dir.exists() && !dir.canWrite()) return false
    return true
}

/**
 * The installed launcher, if any, or null when not running from an installed
 * image. Candidates are tried in order: `jpackage.app-path`, the image root above
 * the bundled runtime, the image root above the app jar, and the running
 * process's own command.
 */
fun resolveInstalledLauncher(
    osName: String = System.getProperty("os.name").orEmpty(),
    appPath: String? = System.getProperty("jpackage.app-path"),
    javaHome: String? = System.getProperty("java.home"),
    classPath: String? = System.getProperty("java.class.path"),
    processCommand: String? = runCatching { ProcessHandle.current().info().command().orElse(null) }.getOrNull(),
    home: String = System.getProperty("user.home").orEmpty(),
    env: (String) -> String? = System::getenv,
): File? {
    val isWin = osName.startsWith("Windows", ignoreCase = true)
    val launcherName = if (isWin) "MeldeRia.exe" else "MeldeRia"

    // This is cleaned once, then tried first with the install-dir check and, if every other
    // candidate fails, again without it.
    val jpackageLauncher = cleanInstallPath(appPath)

    // A candidate counts only if it is an existing file; on Windows, when
    // [requireSafeDir] is set, its directory must also be a safe install dir.
    fun validLauncher(file: File?, requireSafeDir: Boolean): File? {
        file ?: return null
        val cleaned = cleanInstallPath(file.path) ?: return null
        // isFile is false for directories and missing files. A relative path is resolved against
        // the working directory.
        if (!cleaned.isFile) return null
        val absolute = cleaned.absoluteFile
        // Outside Windows no directory check applies.
        if (!isWin || !requireSafeDir) return absolute
        return if (isSafeWindowsInstallDir(parentDirOf(absolute), home, env)) absolute else null
    }

    // Off Windows the runtime and the app folder sit under lib/, one level below the image root.
    fun imageRootOf(dir: File?): File? = if (!isWin && nameOf(dir) == "lib") parentDirOf(dir) else dir

    // 1. jpackage's own word for where its launcher is.
    validLauncher(jpackageLauncher, requireSafeDir = true)?.let { return it }

    // 2. Beside the bundled runtime that `java.home` points at.
    if (!javaHome.isNullOrBlank()) {
        val runtime = cleanInstallPath(javaHome)
        // This applies only when java.home's last component is "runtime".
        if (nameOf(runtime).equals("runtime", ignoreCase = true)) {
            val candidate = imageRootOf(parentDirOf(runtime))?.let {
                // On Windows the launcher sits in the image root. Elsewhere bin/ is used if that
                // file exists, otherwise the Contents/MacOS path is tried.
                if (isWin) File(it, launcherName) else
                    File(it, "bin/$launcherName").takeIf(File::isFile)
                        ?: File(it, "Contents/MacOS/$launcherName")
            }
            validLauncher(candidate, requireSafeDir = true)?.let { return it }
        }
    }

    // 3. Above the `app` folder holding a class path entry.
    if (!classPath.isNullOrBlank()) {
        // The separator is ';' on Windows and ':' elsewhere, so drive-letter colons are not split.
        for (entry in classPath.split(File.pathSeparatorChar)) {
            val jar = cleanInstallPath(entry) ?: continue
            val classDir = parentDirOf(jar) ?: continue
            if (!nameOf(classDir).equals("app", ignoreCase = true)) continue
            val imageRoot = imageRootOf(parentDirOf(classDir)) ?: continue

            val candidate = if (isWin) File(imageRoot, launcherName)
                                else File(imageRoot, "bin/$launcherName")
            validLauncher(candidate, requireSafeDir = true)?.let { return it }
        }
    }

    // 4. The running process's own command, if it carries the launcher's name.
    if (!processCommand.isNullOrBlank()) {
        // cleanInstallPath may give null, and nameOf(null) is "", so takeIf drops it. A command
        // whose name is not the launcher's, such as a java binary running the app, never matches.
        val command = cleanInstallPath(processCommand).takeIf { nameOf(it).equals(launcherName, ignoreCase = true) }
        validLauncher(command, requireSafeDir = true)?.let { return it }
    }

    // 5. Last of all, the jpackage path without the install-dir check.
    return validLauncher(jpackageLauncher, requireSafeDir = false)
}

/**
 * Where the Windows install lives: the launcher's directory, [appImageDir] or
 * [registryDir], whichever is first a safe install dir; otherwise
 * `MeldeRia` under LOCALAPPDATA, or under `<home>\AppData\Local`.
 */
fun resolveWindowsInstallDir(
    launcher: File?,
    appImageDir: File? = null,
    registryDir: File? = null,
    home: String = System.getProperty("user.home").orEmpty(),
    env: (String) -> String? = System::getenv,
): File {
    // 1. Beside the launcher.
    val launcherDir = parentDirOf(launcher)
    // isSafeWindowsInstallDir returns false for null, so this non-null assertion and the two below
    // cannot fail.
    if (isSafeWindowsInstallDir(launcherDir, home, env)) return launcherDir!!

    // 2. Where the image is running from.
    if (isSafeWindowsInstallDir(appImageDir, home, env)) return appImageDir!!

    // 3. The directory the installer recorded.
    if (isSafeWindowsInstallDir(registryDir, home, env)) return registryDir!!

    // 4. A per-user install directly under LOCALAPPDATA.
    val base = env("LOCALAPPDATA")?.let(::cleanInstallPath)?.path?.takeIf { it.isNotBlank() }
        ?: File(home.ifBlank { "." }, "AppData${File.separator}Local").path
    return File(base, "MeldeRia")
}

fun installKind(
    osName: String = System.getProperty("os.name").orEmpty(),
    store: String? = System.getProperty("melderia.store"),
    env: (String) -> String? = System::getenv,
    launcher: File? = getInstalledLauncher(),
    portable: Boolean = DesktopPaths.portableDir() != null,
    dpkgOwns: (File) -> Boolean = ::dpkgOwns,
): InstallKind = when (store.orEmpty()) {
    "msstore" -> InstallKind.MS_STORE

    "aur" -> InstallKind.AUR

    // No store named: tell the install apart from the environment and the launcher.
    "" -> if (!env("FLATPAK_ID").isNullOrEmpty()) {
        // The store property outranks the environment. Flatpak is checked before Snap, so it wins
        // if both are set.
        InstallKind.FLATPAK
    } else if (!env("SNAP").isNullOrEmpty()) {
        InstallKind.SNAP
    } else when {
        osName.lowercase().startsWith("windows") -> when {
            // PORTABLE needs the portable flag, a launcher and a safe portable dir. Otherwise any
            // launcher means MSI.
            portable && launcher != null && isSafePortableDir(parentDirOf(launcher), env = env) ->
                InstallKind.PORTABLE
            launcher != null -> InstallKind.MSI
            else -> InstallKind.WINDOWS_OTHER
        }
        // Any OS that is neither Windows nor macOS-like is handled as Linux, including the dpkg
        // check.
        !osName.lowercase().startsWith("mac") && !osName.lowercase().startsWith("darwin") ->
            if (launcher != null && dpkgOwns(launcher)) InstallKind.DEB else InstallKind.LINUX_OTHER
        launcher != null && MacUpdater.bundleOf(launcher) != null -> InstallKind.DMG
        else -> InstallKind.MAC_OTHER
    }

    else -> InstallKind.OTHER_STORE
}

fun updateSource(
    kind: InstallKind = installKind(),
    launcher: File? = getInstalledLauncher(),
    args: List<String> = emptyList(),
): UpdateSource {
    kind.platform?.let { platform ->
        // Direct installs get the download page; the updater is only set when
        // there is a launcher it can work on.
        val updater: UpdateInstaller? = launcher?.let {
            when (kind) {
                InstallKind.MSI -> WindowsUpdater(it, args)
                InstallKind.PORTABLE -> {
                    // A portable copy outside a safe portable dir is updated
                    // through the Windows installer instead.
                    val dir = parentDirOf(it)
                    // This check uses the process's own home and environment, not those given to
                    // installKind.
                    if (isSafePortableDir(dir)) PortableUpdater(it, args) else WindowsUpdater(it, args)
                }
                InstallKind.DMG -> if (MacUpdater.bundleOf(it) != null) MacUpdater(it, args) else null
                InstallKind.DEB -> DebUpdater(it, args)
                else -> null
            }
        }
        // A portable copy that falls back to the Windows updater is offered the
        // Windows download.
        val pagePlatform = if (kind == InstallKind.PORTABLE && updater is WindowsUpdater) "windows" else platform
        return UpdateSource.DownloadPage(pagePlatform, updater)
    }

    // Kinds without a platform land here. An unrecognised store gets a generic name and no link.
    val store = when (kind) {
        InstallKind.MS_STORE -> DesktopStore("Microsoft Store", "ms-windows-store://pdp/?productid=$MS_STORE_ID")
        InstallKind.FLATPAK -> DesktopStore("Flathub", "appstream://$FLATPAK_ID", "flatpak update $FLATPAK_ID")
        InstallKind.SNAP -> DesktopStore("Snap Store", "snap://$SNAP_NAME", "snap refresh $SNAP_NAME")
        InstallKind.AUR -> DesktopStore("AUR", "https://aur.archlinux.org/packages/$AUR_PACKAGE", "yay -S $AUR_PACKAGE")
        else -> DesktopStore("the store it came from", null)
    }

    return UpdateSource.Store(store)
}

/**
 * A null launcher and portable = false keep this from probing the filesystem or running dpkg. With
 * no launcher, Windows yields WINDOWS_OTHER.
 */
fun updatePlatform(
    osName: String = System.getProperty("os.name").orEmpty(),
    store: String? = System.getProperty("melderia.store"),
    env: (String) -> String? = System::getenv,
): String? = installKind(osName, store, env, launcher = null, portable = false).platform

/**
 * Whether dpkg reports a package owning [file]; false on any failure or timeout.
 */
private fun dpkgOwns(file: File): Boolean = runCatching {
    // If waitFor times out it returns false, and the && then skips exitValue(), which would throw
    // on a live process. Any exception still maps to false. Output is discarded so dpkg never
    // blocks on a full pipe.
    val process = ProcessBuilder("dpkg", "-S", file.absolutePath)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
    // Bounded so a stuck dpkg cannot hang startup.
    process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0
}.getOrDefault(false)

/**
 * The colon is absent because cleanInstallPath allows exactly one, as a drive letter.
 */
private val WINDOWS_INVALID_PATH_CHARS = charArrayOf('<', '>', '"', '|', '?', '*')

// Folders directly inside a profile or OneDrive root that are never install
// targets themselves, including some localized names.
private val PROFILE_CONTAINER_NAMES = setOf(
    "appdata",
    "desktop",
    "documents",    // en
    "documenten",   // nl
    "dokumente",    // de
    "documentos",   // es / pt
    "downloads",
    "pictures",     // en
    "afbeeldingen", // nl
    "music",
    "videos",
    "onedrive",
    "contacts", "favorites", "links", "saved games", "searches",
)
