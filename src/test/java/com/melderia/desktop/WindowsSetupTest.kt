package com.melderia.desktop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The `--setup` rules: arguments, probe, choices, folder safety, command lines, copying, install and uninstall. */
class WindowsSetupTest {
    @TempDir lateinit var tmp: File
    private val savedHome = System.getProperty("user.home")
    private val home = "C:\\Users\\a"
    private val env = mapOf("LOCALAPPDATA" to "C:\\Users\\a\\AppData\\Local", "ProgramFiles" to "D:\\PF")::get

    /** Records every host step instead of running msiexec / PowerShell. */
    private class RecordingHost(val failScript: Boolean = false) : SetupHost {
        val calls = mutableListOf<String>()
        val scripts = mutableListOf<String>()
        override fun uninstallProducts(codes: List<String>, onProgress: (String) -> Unit) {
            calls += "uninstall $codes"
            onProgress("Removing the previous version…")
        }
        override fun runScript(script: String) {
            calls += "script"
            scripts += script
            if (failScript) error("script failed")
        }
        override fun launch(exe: File) { calls += "launch ${exe.path}" }
        override fun scheduleDelete(dir: File, pids: List<Long>) { calls += "delete ${dir.path} $pids" }
    }

    // The status file and the folder safety check follow user.home, kept inside the test folder.
    @BeforeTest fun homeInTmp() { System.setProperty("user.home", tmp.path) }
    @AfterTest fun restoreHome() { System.setProperty("user.home", savedHome) }

    private fun file(path: String, text: String = path) = File(tmp, path).apply { parentFile.mkdirs(); writeText(text) }

    private fun paths() = SetupPaths(File(tmp, "desk/MeldeRia.lnk"), File(tmp, "start/MeldeRia/MeldeRia.lnk"), File(tmp, "apps"))

    @Test
    fun setupOffWindowsSaysSoAndFails() {
        val err = ByteArrayOutputStream()
        val old = System.err
        System.setErr(PrintStream(err, true))
        try {
            assertEquals(1, runWindowsSetup(listOf("--setup", "--silent")))
        } finally {
            System.setErr(old)
        }
        assertEquals("The MeldeRia installer runs on Windows.", err.toString().trim())
    }

    @Test
    fun argsTellSilentFromUnattendedAndJoinTheDirectory() {
        assertTrue(WindowsSetupArgs.isSilent(arrayOf("/S")))
        assertFalse(WindowsSetupArgs.isSilent(arrayOf("/qn")))
        assertTrue(WindowsSetupArgs.unattended(arrayOf("/QUIET")))
        assertEquals(
            "C:\\Program Files\\MeldeRia",
            WindowsSetupArgs.installDir(arrayOf("--setup", "--dir", "\"C:\\Program", "Files\\MeldeRia\"", "--silent")),
        )
        assertEquals("D:\\A B", WindowsSetupArgs.installDir(arrayOf("--DIR=D:\\A", "B", "--relaunch")))
        assertEquals("C:\\X", WindowsSetupArgs.installDir(arrayOf("--dir", "C:\\X", "--later-flag", "y")))
        assertEquals("C:\\Program Files\\X", WindowsSetupArgs.installDir(arrayOf("--dir", "C:\\Program", "Files\\X", "/norestart")))
        assertNull(WindowsSetupArgs.installDir(arrayOf("--dir", "--silent")))
    }

    @Test
    fun probePrefersOursThenMsiThenShortcutAndDropsUnsafeFolders() {
        val text = "\uFEFFdesktop=D:\\Desk\nprograms=\nlocal=\nours=C:\\Windows\n" +
            "msi=not-a-code\tD:\\Bad\nmsi={1A2B-3C4D}\tD:\\Apps\\Msi\nlnkDir=D:\\Apps\\Lnk\n" +
            "desktopLnk=1\nstartLnk=0\nassoc=1\n"
        val probe = parseProbe(text, home, env)
        assertEquals(
            DiscoveredInstall(File("D:\\Apps\\Msi"), true, false, true, listOf("{1A2B-3C4D}"), managedByUs = false),
            probe.discovered,
        )
        assertEquals(File("D:\\Desk", "MeldeRia.lnk"), probe.paths.desktopShortcut)
        assertEquals(
            File(File(home), "AppData/Roaming/Microsoft/Windows/Start Menu/Programs/MeldeRia/MeldeRia.lnk"),
            probe.paths.startMenuShortcut,
        )
        assertEquals(File("C:\\Users\\a\\AppData\\Local", "MeldeRia"), probe.paths.defaultDir)

        val ours = parseProbe("ours=\"D:\\Apps\\Ours\"\nmsi={AB}\tD:\\Apps\\Msi", home, env).discovered
        assertEquals(File("D:\\Apps\\Ours"), ours.directory)
        assertTrue(ours.managedByUs)
        assertEquals(File("D:\\Apps\\First"), parseProbe("lnkDir=D:\\Apps\\First\nlnkDir=D:\\Apps\\Second", home, env).discovered.directory)
    }

    @Test
    fun choicesPrefillFreshInstallsAndKeepWhatAnUpgradeHad() {
        val default = File("C:\\Users\\a\\AppData\\Local\\MeldeRia")
        val fresh = DiscoveredInstall(null, false, false, false, emptyList(), false)
        assertEquals(SetupChoices(default, true, true, true, true), choicesFor(fresh, emptyArray(), default, false, home, env))

        val msi = DiscoveredInstall(File("D:\\Apps\\MeldeRia"), false, true, false, listOf("{AB}"), false)
        // An unsafe requested folder is ignored; an MSI install keeps the associations; unattended runs don't relaunch.
        assertEquals(
            SetupChoices(File("D:\\Apps\\MeldeRia"), false, true, true, false),
            choicesFor(msi, arrayOf("/qn", "--dir", "C:\\Windows"), default, true, home, env),
        )
        val asked = choicesFor(msi, arrayOf("--silent", "--dir", "E:\\My", "Apps", "--relaunch"), default, true, home, env)
        assertEquals(File("E:\\My Apps"), asked.directory)
        assertTrue(asked.launchWhenFinished)
        // An unsafe default falls back to MeldeRia under LOCALAPPDATA.
        assertEquals(
            File("C:\\Users\\a\\AppData\\Local", "MeldeRia"),
            choicesFor(fresh, emptyArray(), File("C:\\Users\\a\\AppData\\Local"), false, home, env).directory,
        )
    }

    @Test
    fun installFolderSafety() {
        val refused = listOf(
            "MeldeRia", "C:relative\\MeldeRia", "C:\\", "C:\\Windows\\MeldeRia", "C:\\Program Files", "C:\\Users\\a",
            "C:\\Users\\a\\Desktop", "C:\\Users\\a\\AppData\\Local", "C:\\Users\\a\\AppData\\Local\\Programs",
            "C:\\Users\\a\\OneDrive - Org", "D:\\PF", "\\\\server\\share", "/home/a", "C:\\A|B", "C:\\A:B",
        )
        val allowed = listOf(
            "C:\\Program Files\\MeldeRia", "C:\\Users\\a\\Desktop\\MeldeRia", "C:\\Users\\a\\AppData\\Local\\MeldeRia",
            "D:\\PF\\MeldeRia", "\\\\server\\share\\MeldeRia", "/opt/melderia",
        )
        assertEquals(emptyList(), refused.filter { isSafeWindowsInstallDir(File(it), home, env) })
        assertEquals(emptyList(), allowed.filterNot { isSafeWindowsInstallDir(File(it), home, env) })
    }

    @Test
    fun commandLinesSurviveTheRoundTrip() {
        val args = listOf("C:\\Program Files\\MeldeRia\\MeldeRia.exe", "--dir", "C:\\My Dir\\", "", "say \"hi\"", "a\\\\b", "t\tx")
        assertEquals(args, splitWindowsCommandLine(windowsCommandLine(args)))
        assertEquals(listOf("C:\\dir\\", "--x", "a\"b", "c\\d"), splitWindowsCommandLine("\"C:\\dir\\\\\"  --x a\\\"b c\\d"))
    }

    @Test
    fun copyMirrorsTheImageButKeepsData() {
        val src = File(tmp, "src")
        file("src/MeldeRia.exe"); file("src/lib/a.jar", "new")
        val dest = File(tmp, "dest")
        file("dest/lib/a.jar", "old"); file("dest/lib/stale.jar"); file("dest/old/only.txt"); file("dest/data/sub/keep.txt")
        val fractions = mutableListOf<Float>()
        copyAppImage(src, dest) { fractions += it }
        assertEquals("new", File(dest, "lib/a.jar").readText())
        assertTrue(File(dest, "MeldeRia.exe").isFile)
        assertFalse(File(dest, "lib/stale.jar").exists())
        assertFalse(File(dest, "old").exists())
        assertTrue(File(dest, "data/sub/keep.txt").isFile)
        assertEquals(1f, fractions.last())
        assertEquals(fractions.sorted(), fractions)
    }

    @Test
    fun installRemovesMsiAndOlderCopyThenScriptsAndLaunches() {
        val src = File(tmp, "pkg")
        file("pkg/MeldeRia.exe"); file("pkg/lib/a.jar")
        val legacy = File(tmp, "old/MeldeRia")
        file("old/MeldeRia/MeldeRia.exe")
        val dest = File(tmp, "apps/MeldeRia")
        val host = RecordingHost()
        val steps = mutableListOf<Pair<Float, String>>()
        performInstall(
            src, SetupChoices(dest, true, false, false, true),
            DiscoveredInstall(legacy, true, false, false, listOf("{AB-12}"), managedByUs = true),
            paths(), { f, s -> steps += f to s }, host,
        )
        assertEquals(listOf("uninstall [{AB-12}]", "script", "launch ${File(dest, "MeldeRia.exe").path}"), host.calls)
        assertFalse(legacy.exists())
        assertTrue(File(dest, "lib/a.jar").isFile)
        assertEquals(1f to "Installed", steps.last())
        val script = host.scripts.single()
        assertTrue("Set-Link ${psQuoted(paths().desktopShortcut.absolutePath)}" in script)
        assertTrue("Remove-Item -LiteralPath ${psQuoted(paths().startMenuShortcut.absolutePath)}" in script)
        assertFalse(updateStatusFile().exists())
    }

    @Test
    fun inPlaceUpgradeKeepsTheFolderAndAFailureIsRecorded() {
        val src = File(tmp, "pkg")
        file("pkg/MeldeRia.exe")
        val dest = File(tmp, "apps/MeldeRia")
        file("apps/MeldeRia/MeldeRia.exe")
        val host = RecordingHost(failScript = true)
        assertFailsWith<IllegalStateException> {
            performInstall(
                src, SetupChoices(dest, true, true, true, true),
                DiscoveredInstall(dest, true, true, true, emptyList(), managedByUs = true), paths(), { _, _ -> }, host,
            )
        }
        assertEquals(listOf("script"), host.calls)
        assertTrue(File(dest, "MeldeRia.exe").isFile)
        assertEquals("script failed", updateStatusFile().readText())
    }

    @Test
    fun installRefusesBadSourcesAndTargetsBeforeTouchingAnything() {
        val src = File(tmp, "pkg")
        file("pkg/lib/a.jar")
        val host = RecordingHost()
        val msi = DiscoveredInstall(null, false, false, false, listOf("{AB}"), false)
        val missing = assertFailsWith<IllegalStateException> {
            performInstall(src, SetupChoices(File(tmp, "apps/M"), true, true, true, true), msi, paths(), { _, _ -> }, host)
        }
        assertEquals("The setup package is missing MeldeRia.exe", missing.message)
        file("pkg/MeldeRia.exe")
        for (dest in listOf(File(src, "sub"), src, tmp)) {
            assertFailsWith<IllegalStateException> {
                performInstall(src, SetupChoices(dest, true, true, true, true), msi, paths(), { _, _ -> }, host)
            }
        }
        assertEquals(emptyList(), host.calls)
    }

    @Test
    fun uninstallScriptsRemovalAndDeletesTheFolderAfterExit() {
        val dir = File(tmp, "apps/MeldeRia")
        val host = RecordingHost()
        assertFailsWith<IllegalStateException> { performUninstall(dir, paths(), listOf(7L), { _, _ -> }, host) }
        file("MeldeRia.exe")
        // The profile itself (user.home) is never removed.
        assertFailsWith<IllegalStateException> { performUninstall(tmp, paths(), listOf(7L), { _, _ -> }, host) }
        assertEquals(emptyList(), host.calls)

        file("apps/MeldeRia/MeldeRia.exe")
        performUninstall(dir, paths(), listOf(7L, 8L), { _, _ -> }, host)
        assertEquals(listOf("script", "delete ${dir.canonicalPath} [7, 8]"), host.calls)
        assertEquals(removalScript(paths().desktopShortcut, paths().startMenuShortcut), host.scripts.single())
    }
}
