package com.melderia.player.desktop

/** What a libmpv handle reports on its event thread. */
sealed class MpvEvent {
    /** A file was opened and its tracks are known. */
    object FileLoaded : MpvEvent()

    /** Playback after a load or a seek has started. */
    object PlaybackRestart : MpvEvent()

    /** A file stopped: [reason] is "eof", "stop", "quit", "error" or "redirect"; [error] says why an error ended it. */
    data class EndFile(val reason: String, val error: String?) : MpvEvent()
}
