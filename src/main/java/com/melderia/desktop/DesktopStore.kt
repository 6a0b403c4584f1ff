package com.melderia.desktop

import com.melderia.update.StoreUpdates

// A store the desktop app may be installed from, with its page and optional command.
internal data class DesktopStore(
    override val name: String,
    override val pageUrl: String?,
    override val command: String? = null
) : StoreUpdates
