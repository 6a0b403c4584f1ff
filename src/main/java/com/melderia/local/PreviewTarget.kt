package com.melderia.local

import java.io.File

/** What previews of [uri] are taken from: a plain file path becomes its `file:` URI, anything else stays. */
fun previewTarget(uri: String): String =
    if (uri.startsWith("/") || Regex("[A-Za-z]:[\\\\/].*").matches(uri)) FileLocalLibrary.uriOf(File(uri).toPath()) else uri
