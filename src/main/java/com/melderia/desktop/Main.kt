package com.melderia.desktop

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** The app version, from the `melderia.version` system property; `"dev"` when unset. */
internal val APP_VERSION: String = System.getProperty("melderia.version") ?: "dev"

/** The MyAnimeList client id, from the `melderia.malClientId` system property; empty when unset. */
internal val MAL_CLIENT_ID: String = System.getProperty("melderia.malClientId") ?: ""

/** The AniList client id, from the `melderia.anilistClientId` system property; empty when unset. */
internal val ANILIST_CLIENT_ID: String = System.getProperty("melderia.anilistClientId") ?: ""

/** The OpenSubtitles API key, from the `melderia.openSubtitlesApiKey` system property; empty when unset. */
internal val OPENSUBTITLES_API_KEY: String = System.getProperty("melderia.openSubtitlesApiKey") ?: ""

/** The SubDL API key, from the `melderia.subdlApiKey` system property; empty when unset. */
internal val SUBDL_API_KEY: String = System.getProperty("melderia.subdlApiKey") ?: ""

/**
 * The properties are set first because they only take effect if set before the toolkit
 * initialises.
 */
fun main(args: Array<String>) {
    // Force the JVM into dark appearance before the toolkit initialises, so the window's native
    // titlebar renders dark.
    System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
    // Per-monitor DPI awareness with UI scaling enabled.
    System.setProperty("sun.java2d.dpiaware", "true")
    System.setProperty("sun.java2d.uiScale.enabled", "true")
    val argList = args.toList()
    // `--setup` hands off to the Windows setup flow, which never returns.
    if ("--setup" in argList) enterWindowsSetup(argList)
    // --benchmark takes precedence over --version; any other arguments go to the app unchanged.
    when {
        "--benchmark" in argList -> runBenchmark(BenchmarkOptions(argList))
        "--version" in argList -> println("MeldeRia ${APP_VERSION}, libmpv ${libmpvVersionBounded()}")
        else -> runApp(argList)
    }
}

/**
 * libmpv's version banner, bounded: the call runs on a daemon thread, and if it does not answer in
 * ten seconds "unavailable" is returned instead.
 */
private fun libmpvVersionBounded(): String {
    // A daemon thread, so a hung libmpv call cannot keep the JVM alive once main returns.
    val settled = CompletableFuture<String>()
    Thread({
        // Failures are folded into the string, so the future completes whenever the call returns
        // at all.
        settled.complete(runCatching { libmpvVersion() }.getOrElse { "unavailable: ${it.message}" })
    }, "libmpv-version").apply { isDaemon = true }.start()
    return try {
        // Throwable also covers interruption of this wait.
        settled.get(10, TimeUnit.SECONDS)
    } catch (e: TimeoutException) {
        "unavailable: timed out"
    } catch (t: Throwable) {
        "unavailable: ${t.message}"
    }
}
