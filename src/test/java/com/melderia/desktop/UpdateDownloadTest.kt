/*
 * Runs the updater against a local HTTP server on a free port. The server serves a release list,
 * one payload file, and 404 for anything else. The tests check release URLs resolved per platform,
 * downloads verified by SHA-256 through a temporary .part file, and the deb update shell script.
 * That script is run with fake xdg-open, pkexec and app launchers, so its failure record and
 * relaunch signal can be read back.
 */
package com.melderia.desktop

import com.melderia.update.Update
import com.melderia.update.UpdateFailedException
import com.melderia.update.UpdateFailure
import com.melderia.update.parseUpdateFailureFile
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class UpdateDownloadTest {
    @TempDir
    lateinit var dir: File

    /**
     * 200,000 fixed bytes, large enough to arrive over more than one progress report; the digest
     * below is their lowercase hex SHA-256.
     */
    private val payload = ByteArray(200_000) { (it * 31).toByte() }
    private val payloadSha = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }

    // Serves the release list, the payload, and 404 for anything else.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The payload path maps to null and then falls back to the payload bytes. Unknown paths
        // send 404 with no body and return before the 200 below.
        createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/rel/releases.properties" ->
                    "version=1.1.0\nlinux.url=files/melderia.deb\nlinux.sha256=$payloadSha\n" +
                        "windows.url=/abs/MeldeRia.msi\nwindows.sha256=aa\nwindows.setupUrl=setup.exe\nwindows.setupSha256=bb\n"
                "/rel/files/melderia.deb" -> null
                else -> { exchange.sendResponseHeaders(404, -1); exchange.close(); return@createContext }
            }?.toByteArray() ?: payload
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Port 0 let the system pick a free port, read back here.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `fetchLatestUpdate reads the release list for the install's platform`() = runBlocking {
        System.setProperty("melderia.updateUrl", "$base/rel/releases.properties")
        try {
            // Relative URLs resolve against the release list's folder, /rel/. A path starting with
            // / resolves against the server root, so files/melderia.deb becomes
            // /rel/files/melderia.deb and /abs/MeldeRia.msi stays at /abs.
            assertEquals(
                Update("1.1.0", "$base/rel/files/melderia.deb", payloadSha),
                fetchLatestUpdate(UpdateSource.DownloadPage("linux", null)),
            )
            assertEquals(
                Update("1.1.0", "$base/abs/MeldeRia.msi", "aa", "$base/rel/setup.exe", "bb"),
                fetchLatestUpdate(UpdateSource.DownloadPage("windows", null)),
            )
            // A platform absent from the list fails with its name in the message.
            val missing = assertFailsWith<UpdateFailedException> { fetchLatestUpdate(UpdateSource.DownloadPage("macos", null)) }
            assertContains(missing.message!!, "macos")
            System.setProperty("melderia.updateUrl", "$base/nothing.properties")
            val gone = assertFailsWith<UpdateFailedException> { fetchLatestUpdate(UpdateSource.DownloadPage("linux", null)) }
            assertContains(gone.message!!, "HTTP 404")
        } finally {
            System.clearProperty("melderia.updateUrl")
        }
    }

    @Test
    fun `downloadVerified keeps only a complete file with the listed checksum`() = runBlocking {
        val target = File(dir, "melderia.deb")
        val part = File(dir, "melderia.deb.part")
        val seen = mutableListOf<Float>()
        // The checksum is passed in uppercase; the download still verifies, so hex case does not
        // matter.
        downloadVerified(Update("1.1.0", "$base/rel/files/melderia.deb", payloadSha.uppercase()), target, { seen += it })
        assertTrue(target.readBytes().contentEquals(payload))
        assertFalse(part.exists())
        assertEquals(1f, seen.last())
        // Progress values only increase and end at 1.
        assertEquals(seen.sorted(), seen)

        target.delete()
        val wrong = "0".repeat(64)
        val mismatch = assertFailsWith<UpdateFailedException> {
            downloadVerified(Update("1.1.0", "$base/rel/files/melderia.deb", wrong), target, {})
        }
        assertEquals("validate", mismatch.stage)
        // A mismatch reports stage "validate" with both digests. Neither the .part file nor the
        // target is left behind.
        assertContains(mismatch.detail!!, "expected $wrong, got $payloadSha")
        assertFalse(part.exists() || target.exists())

        val http = assertFailsWith<UpdateFailedException> {
            downloadVerified(Update("1.1.0", "$base/rel/files/gone.deb", payloadSha), target, {})
        }
        // A 404 fails at stage "download", naming the file, and leaves no files.
        assertEquals("download" to "the server answered HTTP 404 for gone.deb", http.stage to http.detail)
        assertFalse(part.exists() || target.exists())
    }

    @Test
    fun `the deb update script records a failed hand-off or install for the next start`() {
        val bin = File(dir, "bin").apply { mkdirs() }
        // Writes an executable /bin/sh script under bin; PATH below puts bin first, so these fakes
        // replace the real tools.
        fun tool(name: String, body: String) = File(bin, name).apply { writeText("#!/bin/sh\n$body\n"); setExecutable(true) }
        tool("xdg-open", "exit 4")
        // pkexec prints a line containing "|" to stdout and a second line to stderr, then exits
        // 100.
        tool("pkexec", "echo 'E: dpkg was interrupted|run dpkg'; echo 'second line' >&2; exit 100")
        val signalOut = File(dir, "signal.txt")
        // The fake app writes the MELDERIA_UPDATE_FAILED it was started with to signal.txt, which
        // is how a relaunch is detected.
        val launcher = tool("melderia", "printf '%s' \"\$MELDERIA_UPDATE_FAILED\" > '${signalOut.path}'")
        val config = File(dir, "config")
        val failFile = File(config, "melderia/update-failure.txt")
        // The pid of a process that has already exited.
        val finished = ProcessBuilder("true").start().apply { waitFor() }.pid()

        fun run(pkexec: Boolean, deb: File): Int {
            val script = DebUpdater.script(deb, launcher, emptyList(), "1.1.0", finished, relaunch = true, pkexec = pkexec)
            val process = ProcessBuilder("sh", "-c", script).apply {
                environment()["PATH"] = "${bin.path}:/usr/bin:/bin"
                // Redirects the config home, so the failure record lands in
                // config/melderia/update-failure.txt.
                environment()["XDG_CONFIG_HOME"] = config.path
                // The child starts without the FAILED_INSTALL variable, so any value the app sees
                // comes from the script.
                environment().remove(FAILED_INSTALL)
            }.start()
            return process.waitFor()
        }

        fun relaunchSignal(): String {
            // Polls up to 100 × 50 ms = 5 s. It deletes the file after reading, so the next run's
            // signal is not confused with this one.
            repeat(100) { if (signalOut.length() > 0) return signalOut.readText().also { signalOut.delete() }; Thread.sleep(50) }
            error("the app was not relaunched")
        }

        val deb = File(dir, "melderia_1.1.0_amd64.deb").apply { writeBytes(payload) }
        // Without pkexec the script hands the deb to xdg-open. Its exit code 4 is recorded as a
        // "launch" failure, and the app is relaunched with the same details.
        run(pkexec = false, deb)
        val handOff = parseUpdateFailureFile(failFile.readText())
        assertEquals(UpdateFailure("1.1.0", "launch", 4, "xdg-open exited with code 4"), handOff)
        assertEquals(FailedInstallSignal("1.1.0", 4, "xdg-open exited with code 4", "launch"), parseFailedInstall(relaunchSignal()))

        run(pkexec = true, deb)
        val install = parseUpdateFailureFile(failFile.readText())!!
        assertEquals(listOf("1.1.0", "install", 100), listOf(install.version, install.stage, install.exitCode))
        // The "|" became "/" and the stdout and stderr lines were joined by a space.
        assertEquals("E: dpkg was interrupted/run dpkg second line", install.detail)
        // The deb is removed after the failed install as well.
        assertFalse(deb.exists())
        assertEquals(FailedInstallSignal("1.1.0", 100, install.detail, "install"), parseFailedInstall(relaunchSignal()))
    }
}
