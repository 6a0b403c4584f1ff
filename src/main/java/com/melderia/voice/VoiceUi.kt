/*
 * Holds the state that the voice room row and the player's mic button render from: server and room
 * status, mic, deafen and voice-activity flags, capture and mic-test levels, the peers heard, and
 * the available input and output devices. All fields are vals, so any change is made by copying.
 */
package com.melderia.voice

/** Another member of the voice room as the room screen shows them. */
data class VoicePeer(val id: String, val speaking: Boolean, val muted: Boolean = false, val volume: Float = 1f)

/** What the voice row and the player's mic button show. */
data class VoiceUi(
    /** Whether `melderia.voiceServer` names a server at all. */
    val serverSet: Boolean = false,
    val room: String = "",
    val joining: Boolean = false,
    val joined: Boolean = false,
    val transmitting: Boolean = false,
    /** Level of the last captured frame, 0..1, while transmitting. */
    val captureLevel: Float = 0f,
    val selfMuted: Boolean = false,
    /** Joined through a Discord lobby, where deafen and voice activity act. */
    val discordLobby: Boolean = false,
    val deafened: Boolean = false,
    val voiceActivity: Boolean = false,
    /** This client is transmitting speech right now. */
    val speaking: Boolean = false,
    /** Members heard since joining, in the order first heard. */
    val peers: List<VoicePeer> = emptyList(),
    val micTest: Boolean = false,
    val micTestLevel: Float = 0f,
    val notice: String? = null,
    val inputs: List<VoiceAudioDevice> = emptyList(),
    val outputs: List<VoiceAudioDevice> = emptyList(),
) {
    /**
     * The mic button is shown exactly when joined, whatever the transmitting, muting or lobby
     * flags say.
     */
    val showMicButton: Boolean get() = joined
}
