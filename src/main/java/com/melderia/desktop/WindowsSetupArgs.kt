package com.melderia.desktop

/**
 * Parses the command-line arguments of the Windows setup run.
 */
object WindowsSetupArgs {
    /** Tokens always treated as options; see [isFlagToken]. */
    private val KNOWN_FLAGS = setOf(
        "--setup",
        "--silent", "/s", "/silent", "/quiet", "/qn",
        "--relaunch", "--uninstall", "--dir",
    )

    /**
     * Case-insensitive, so "/S" and "/s" both match; "/quiet" and "/qn" are not silent here, only
     * unattended.
     */
    fun isSilent(args: Array<String>): Boolean =
        args.any { it.equals("--silent", true) || it.equals("/S", true) || it.equals("/silent", true) }

    /**
     * True for a silent run or for a `/quiet` or `/qn` run; wider than [isSilent].
     */
    fun unattended(args: Array<String>): Boolean =
        isSilent(args) || args.any { it.equals("/quiet", true) || it.equals("/qn", true) }

    /** True when `--relaunch` is present. */
    fun relaunch(args: Array<String>): Boolean = args.any { it.equals("--relaunch", true) }

    /** True when `--uninstall` is present. */
    fun isUninstall(args: Array<String>): Boolean = args.any { it.equals("--uninstall", true) }

    private fun isFlagToken(token: String): Boolean {
        // Trimmed so that tokens padded with spaces still match a flag.
        val t = token.trim()
        // Known flags, compared case-insensitively.
        if (KNOWN_FLAGS.any { it.equals(t, true) }) return true
        // Any other `--name` token is an option unless it looks like a path.
        if (t.startsWith("--") && '\\' !in t && '/' !in t) return true
        // A slash switch such as "/norestart" is an option too: it has no further separator.
        if (t.startsWith('/') && t.indexOfAny(charArrayOf('/', '\\'), 1) < 0) return true
        // Other tokens, such as "C:/Apps" or "/opt/apps", count as values and get joined into a
        // directory.
        return false
    }

    /**
     * Install directory from `--dir <path>` or `--dir=<path>`.
     *
     * Tokens up to the next option are joined with spaces, surrounding quotes are
     * dropped, and an empty value gives null. The first `--dir` decides.
     */
    fun installDir(args: Array<String>): String? {
        for ((i, a) in args.withIndex()) {
            if (a.equals("--dir", true)) {
                // Join until the next option, so an unquoted path with spaces survives.
                val parts = buildList {
                    var j = i + 1
                    while (j < args.size && !isFlagToken(args[j])) add(args[j++])
                }
                // Example: ["--dir", "C:\Program", "Files\Yarmi", "--silent"] gives "C:\Program
                // Files\Yarmi".
                val joined = parts.joinToString(" ").trim()
                return joined.trim('"').trim().takeIf { it.isNotEmpty() }
            }
            if (a.startsWith("--dir=", true)) {
                val parts = buildList {
                    // 6 is the length of "--dir="; the prefix is matched ignoring case, so its
                    // length is always 6.
                    add(a.substring(6))
                    var j = i + 1
                    while (j < args.size && !isFlagToken(args[j])) add(args[j++])
                }
                return parts.joinToString(" ").trim().trim('"').trim().takeIf { it.isNotEmpty() }
            }
        }
        // No --dir form present.
        return null
    }
}
