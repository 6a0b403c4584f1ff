package com.melderia.update

/**
 * Parses the signal the updater scripts put into `MELDERIA_UPDATE_FAILED`: `version|stage=…|exit=…|detail`, where a
 * bare version means a plain install failure. Null for a blank signal.
 */
fun parseUpdateFailure(raw: String?): UpdateFailure? {
    val parts = raw?.trim()?.takeIf { it.isNotEmpty() }?.split('|') ?: return null
    var next = 1
    // Each field counts only in its place; whatever follows is the detail, which may hold any text.
    fun field(key: String) = parts.getOrNull(next)?.takeIf { it.startsWith("$key=") }?.also { next++ }?.substringAfter('=')?.trim()
    val stage = field("stage")?.ifEmpty { null } ?: "install"
    val exitCode = field("exit")?.toIntOrNull()
    val detail = parts.drop(next).joinToString("|").trim().ifEmpty { null }
    return UpdateFailure(parts[0].trim().ifEmpty { null }, stage, exitCode, detail)
}

/** The signal form of [failure], as the scripts write it; the detail is kept to one line without `|`. */
fun formatUpdateFailure(failure: UpdateFailure): String = buildString {
    append(failure.version.orEmpty())
    append("|stage=").append(failure.stage.ifBlank { "install" })
    append("|exit=").append(failure.exitCode?.toString().orEmpty())
    failure.detail?.replace(Regex("[\\r\\n|]+"), " ")?.trim()?.takeIf { it.isNotEmpty() }?.let { append('|').append(it) }
}

/**
 * Parses the `key=value` failure file that `shRecordFailure`, `psWriteOutcome` and `formatFailureFile` write (a
 * UTF-8 byte order mark and CRLF line ends allowed; a lone CR stays in its line). Null when it holds none of the keys.
 */
fun parseUpdateFailureFile(text: String): UpdateFailure? {
    val values = text.removePrefix("\uFEFF").split('\n').mapNotNull { line ->
        val eq = line.indexOf('=')
        if (eq <= 0) null else line.substring(0, eq).trim() to line.substring(eq + 1).trim()
    }.toMap().filterKeys { it in setOf("version", "stage", "exit", "detail") }
    if (values.isEmpty()) return null
    return UpdateFailure(
        values["version"]?.ifEmpty { null },
        values["stage"]?.ifEmpty { null } ?: "install",
        values["exit"]?.toIntOrNull(),
        values["detail"]?.ifEmpty { null },
    )
}

/**
 * One failure from the persisted file, the relaunch signal and the Windows status message. The file is richer and
 * leads when both name the same version (or either names none); otherwise the signal, which came with this start,
 * wins. Gaps are filled from the other record, then the detail from [status].
 */
fun mergeUpdateFailures(fromFile: UpdateFailure?, fromEnv: UpdateFailure?, status: String?): UpdateFailure? {
    val fileAgrees = fromFile != null &&
        (fromEnv == null || fromFile.version == null || fromEnv.version == null || fromFile.version == fromEnv.version)
    val main = (if (fileAgrees) fromFile else fromEnv)
        ?: return status?.let { UpdateFailure(null, "install", null, redactUpdateText(it).ifEmpty { null }) }
    val other = if (fileAgrees) fromEnv else null
    return UpdateFailure(
        main.version ?: other?.version,
        main.stage,
        main.exitCode ?: other?.exitCode,
        (main.detail ?: other?.detail ?: status)?.let(::redactUpdateText)?.ifEmpty { null },
    )
}

/**
 * [text] fit to be stored and shown: the home directory becomes `~`, credentials and signing tokens in URLs become
 * `***`, and whitespace runs (line breaks too) become one space.
 */
fun redactUpdateText(text: String): String {
    val home = System.getProperty("user.home").orEmpty().trimEnd('/', '\\')
    // The home directory only as a whole path component: /home/al stays in /home/alex.
    val homeAt = Regex(Regex.escape(home) + """(?![^/\\\s"':;,)])""", RegexOption.IGNORE_CASE)
    var out = if (home.length > 1) homeAt.replace(text, "~") else text
    out = URL_CREDENTIALS.replace(out, "$1***@")
    out = URL_TOKEN.replace(out, "$1***")
    return out.replace(Regex("\\s+"), " ").trim()
}

private val URL_CREDENTIALS = Regex("""([a-zA-Z][a-zA-Z0-9+.-]*://)[^/\s@]+@""")

private val URL_TOKEN = Regex(
    """([?&](?:token|access_token|key|sig|signature|auth|password|secret|x-amz-[a-z-]+)=)[^&#\s]+""",
    RegexOption.IGNORE_CASE,
)
