package com.melderia.update

/** A store that updates the app itself: its name, its page and the command that updates, when there is one. */
interface StoreUpdates {
    val name: String
    val pageUrl: String?
    val command: String?
}
