package com.melderia.desktop

import java.io.File

/**
 * The operating-system steps the setup wizard relies on: removing old
 * products, running scripts, launching the app and deleting files later.
 */
interface SetupHost {

    /** Removes the products with the given [codes], reporting progress through [onProgress]. */
    fun uninstallProducts(codes: List<String>, onProgress: (String) -> Unit)

    /** Runs a script. */
    fun runScript(script: String)

    /** Starts the installed app. */
    fun launch(exe: File)

    /** Deletes [dir] once the processes in [pids] have exited. */
    fun scheduleDelete(dir: File, pids: List<Long>)
}
