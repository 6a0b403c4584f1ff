/*
 * Parses benchmark command-line flags into read-only properties at construction: presence flags
 * become booleans, and valued flags take the argument after their name, falling back to a default
 * or null.
 */
package com.melderia.desktop

class BenchmarkOptions(args: List<String>) {
    val file = args.getOrNull(args.indexOf("--benchmark") + 1)
        ?: error("--benchmark needs a file")
    val seconds = value(args, "--seconds")?.toInt() ?: 120
    val fullscreen = "--fullscreen" in args
    val render = value(args, "--render") ?: "auto"
    val hwdec = value(args, "--hwdec") ?: "auto"
    val ao = value(args, "--ao")
    val resize = "--resize" in args
    val seek = "--seek" in args
    val overlays = "--overlays" in args
    val focusChanges = "--focus-changes" in args
    val composeFullscreen = "--compose-fullscreen" in args
    val out = value(args, "--out")
    val noCompensation = "--no-latency-compensation" in args

    /**
     * Returns null when the flag is absent or is the last argument.
     */
    private fun value(args: List<String>, name: String) =
        args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
}
