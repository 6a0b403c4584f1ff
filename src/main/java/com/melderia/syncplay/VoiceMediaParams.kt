package com.melderia.syncplay

/**
 * What a voice media session needs to reach its server: the relay's [host] and [port], the
 * [room] to join and this client's [participantId]. [isDiscordLobby] routes the room through a
 * Discord lobby as well.
 */
data class VoiceMediaParams(
    val host: String,
    val port: Int,
    val room: String,
    val participantId: String,
    val isDiscordLobby: Boolean = false,
)
