package com.melderia.desktop

/** Probe payload: the discovered install and its setup paths. */
data class ProbeResult(val discovered: DiscoveredInstall, val paths: SetupPaths)
