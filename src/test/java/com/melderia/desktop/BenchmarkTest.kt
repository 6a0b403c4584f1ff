/*
 * Runs the app's --benchmark mode as a separate process on the sample and checks both its report
 * and its exit code. One run adds resizes and seeks and matches the --out file against the console
 * output. The other checks that an unloadable file or an unsupported renderer ends with code 1 and
 * a message naming the problem.
 */
package com.melderia.desktop

import java.io.File
import java.util.concurrent.TimeUnit

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BenchmarkTest {
    private val sample = "src/test/resources/sample.mkv"

    /**
     * Runs `main --benchmark ...` in a child JVM, as a user does, so its exit cannot end this one. Xvfb has
     * no GL, so the child draws in software from the start: a failed GL attempt leaves libGLX hooked on the
     * display, and its exit-time cleanup can then wait forever on AWT's display lock.
     */
    private fun benchmark(vararg args: String): Pair<Int, String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child gets this JVM's java binary and classpath, and stderr is merged into stdout so
        // one stream carries all messages.
        val process = ProcessBuilder(
            java, "-Dskiko.renderApi=SOFTWARE", "-cp", System.getProperty("java.class.path"),
            "com.melderia.desktop.MainKt", "--benchmark", *args,
        ).redirectErrorStream(true).start()
        // A child still running after 90 s is killed, so a hang fails the test rather than
        // stalling it. The second waitFor then returns its exit code.
        if (!process.waitFor(90, TimeUnit.SECONDS)) process.destroyForcibly()
        return process.waitFor() to process.inputStream.bufferedReader().readText()
    }

    @Test
    fun `measures the sample under the disturbances asked for and exits with its verdict`() {
        val out = File.createTempFile("benchmark", ".txt").apply { deleteOnExit() }
        val (code, output) = benchmark(sample, "--seconds", "1", "--ao", "null", "--resize", "--seek", "--out", out.path)
        // Each "Name: value" report line becomes a map entry keyed by the text before ": ".
        val figures = out.readLines().associate { it.substringBefore(": ") to it.substringAfter(": ") }
        assertTrue(out.readText() in output)
        assertTrue(figures.getValue("Frames drawn").toLong() > 0)
        assertTrue(figures.getValue("Resizes").toInt() >= 1)
        assertTrue(figures.getValue("Seeks").toInt() >= 1)
        assertEquals("0", figures["Overlays shown"])
        assertEquals("0", figures["Focus changes"])
        // Only a verdict starting with PASSED may exit 0; any other verdict must exit 1.
        assertEquals(if (figures.getValue("Verdict").startsWith("PASSED")) 0 else 1, code)
    }

    @Test
    fun `a file libmpv cannot load or an unknown renderer ends with a message and code 1`() {
        val (missing, missingOutput) = benchmark("missing.mkv", "--seconds", "1", "--ao", "null")
        assertEquals(1, missing)
        assertTrue("cannot play" in missingOutput, missingOutput)
        // The sample file itself is fine here; only the gl renderer is rejected, and the message
        // quotes the option.
        val (gl, glOutput) = benchmark(sample, "--render", "gl")
        assertEquals(1, gl)
        assertTrue("--render gl" in glOutput, glOutput)
    }
}
