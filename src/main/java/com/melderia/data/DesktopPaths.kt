/*
 * Chooses the folder for settings and window bounds. A portable install's existing data folder
 * comes first; otherwise the platform's config folder, picked from os.name, is used. dataDir
 * creates the folder before returning it.
 */
package com.melderia.data

import com.melderia.desktop.getInstalledLauncher
import java.io.File

/**
 * Where the app keeps its own files: the `data` folder beside the launcher of a portable install,
 * else the platform's config folder.
 */
object DesktopPaths {
    /** The `data` folder beside a portable install's launcher, which updates never replace; null elsewhere. */
    fun portableDir(): File? =
        getInstalledLauncher()?.parentFile?.let { File(it, "data") }?.takeIf { it.isDirectory }

    /** The folder settings and window bounds live in, created on first use. */
    fun dataDir(): File {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        val home = System.getProperty("user.home").orEmpty()
        // A blank APPDATA or XDG_CONFIG_HOME counts as unset, so with home /home/u on Linux the
        // folder is /home/u/.config/melderia.
        val dir = portableDir() ?: when {
            os.startsWith("windows") ->
                File(System.getenv("APPDATA")?.takeIf { it.isNotBlank() } ?: File(home, "AppData/Roaming").path, "MeldeRia")
            os.startsWith("mac") -> File(home, "Library/Application Support/MeldeRia")
            else -> File(System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() } ?: File(home, ".config").path, "melderia")
        }
        return dir.apply { mkdirs() }
    }
}
