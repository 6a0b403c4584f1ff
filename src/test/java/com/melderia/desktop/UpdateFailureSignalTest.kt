package com.melderia.desktop

import com.melderia.update.UpdateFailedException
import com.melderia.update.UpdateFailure
import com.melderia.update.parseUpdateFailureFile
import java.io.File
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class UpdateFailureSignalTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the failed-install signal reads back what the scripts and formatFailedInstall write`() {
        assertEquals(FailedInstallSignal("1.2.0"), parseFailedInstall("1.2.0"))
        assertEquals("1.2.0", formatFailedInstall("1.2.0"))
        // The shell scripts always write the detail field, empty when there is none.
        assertEquals(FailedInstallSignal("1.2.0", 4, null, "launch"), parseFailedInstall("1.2.0|stage=launch|exit=4|"))
        // A detail may itself look like fields; only the leading ones count.
        assertEquals(
            FailedInstallSignal("1.2.0", 100, "E: exit=2 stage=x", "install"),
            parseFailedInstall("1.2.0|stage=install|exit=100|E: exit=2 stage=x"),
        )
        val written = formatFailedInstall("1.2.0", exitCode = 3, detail = "apt|failed\nsecond line", stage = "install")
        assertEquals(FailedInstallSignal("1.2.0", 3, "apt failed second line", "install"), parseFailedInstall(written))
        assertEquals(FailedInstallSignal("1.2.0", null, null, "download"), parseFailedInstall(formatFailedInstall("1.2.0", stage = "download")))
        // No version, no signal.
        assertNull(parseFailedInstall(""))
        assertNull(parseFailedInstall("|stage=install|exit=1|boom"))
    }

    @Test
    fun `a pending failure merges the file, the relaunch signal and the status file`() {
        val fail = File(dir, "update-failure.txt")
        val status = File(dir, "update-status.txt")
        assertNull(loadPendingUpdateFailure(null, fail, status))
        assertEquals("1.1.0|stage=install|exit=", loadPendingUpdateFailure("1.1.0", fail, status))

        // As PowerShell's Set-Content -Encoding utf8 writes it: a byte order mark and CRLF.
        fail.writeText("\uFEFFversion=1.1.0\r\nstage=launch\r\nexit=\r\ndetail=xdg-open exited with code 4\r\n")
        assertEquals(
            "1.1.0|stage=launch|exit=4|xdg-open exited with code 4",
            loadPendingUpdateFailure("1.1.0|stage=launch|exit=4|", fail, status),
        )
        // A signal for another version came with this start and wins over an older file.
        assertEquals("1.2.0|stage=install|exit=1", loadPendingUpdateFailure("1.2.0|stage=install|exit=1|", fail, status))
        // dpkg output may hold a lone CR; only line feeds end a line.
        fail.writeText("version=1.2.0\r\nexit=1\r\ndetail=melderia preinst: refusing 1.2.0\rdpkg: error processing archive\r\n")
        assertEquals(
            "1.2.0|stage=install|exit=1|melderia preinst: refusing 1.2.0 dpkg: error processing archive",
            loadPendingUpdateFailure(null, fail, status),
        )

        fail.delete()
        status.writeText("  The installer could not write to C:\\Program Files\\MeldeRia  \n")
        assertEquals(
            "1.1.0|stage=install|exit=1603|The installer could not write to C:\\Program Files\\MeldeRia",
            loadPendingUpdateFailure("1.1.0|stage=install|exit=1603|", fail, status),
        )
        assertEquals(
            "|stage=install|exit=|The installer could not write to C:\\Program Files\\MeldeRia",
            loadPendingUpdateFailure(null, fail, status),
        )
    }

    @Test
    fun `a helper start error becomes a redacted failure that survives the failure file`() {
        assertEquals(
            UpdateFailure("1.1.0", "validate", 2, "checksum mismatch"),
            failureFromHelperStart("1.1.0", UpdateFailedException("validate", "checksum mismatch", 2)),
        )
        val home = System.getProperty("user.home")
        val error = IOException("Cannot run program \"nohup\"\n  in $home/app (not ${home}x): error=2, https://u:pw@example.test/a?token=s3cret&x=1")
        val failure = failureFromHelperStart("1.1.0", error)
        val expected = "Cannot run program \"nohup\" in ~/app (not ${home}x): error=2, https://***@example.test/a?token=***&x=1"
        assertEquals(UpdateFailure("1.1.0", "launch", null, expected), failure)
        assertEquals(UpdateFailure("1.1.0", "launch", null, null), failureFromHelperStart("1.1.0", IOException()))

        val file = File(dir, "nested/update-failure.txt")
        writeUpdateFailure(failure, file)
        assertEquals(failure, parseUpdateFailureFile(file.readText()))
    }
}
