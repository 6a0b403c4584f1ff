package com.melderia.local

import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths

/** Local files as the app names them: `file:` URIs. */
object FileLocalLibrary {
    fun pathOf(uri: String): Path = Paths.get(URI(uri))

    fun uriOf(path: Path): String = path.toAbsolutePath().toUri().toString()
}
