// Stand-in for the Discord lobby voice's audio state (no Discord client here): what the engine
// reads back from the lobby.
package com.melderia.voice

data class DiscordAudioConfig(val selfDeaf: Boolean = false, val selfMuted: Boolean = false)
