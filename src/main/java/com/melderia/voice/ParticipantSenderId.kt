package com.melderia.voice

/**
 * A participant id of a relay room is its sender id in decimal; any other id (a Discord user,
 * say) has no sender id.
 */
fun participantSenderId(participantId: String): Int? = participantId.toIntOrNull()?.takeIf { it > 0 }

/** The participant id of the relay sender [senderId]. */
fun senderParticipantId(senderId: Int): String = senderId.toString()
