package com.melderia.data

import com.melderia.voice.VoiceSettings

/** The app's settings; each is a toggle or a section on the room screen. */
data class Settings(
    val classicMode: Boolean = false,
    val classicCloseTogether: Boolean = false,
    val playback: PlaybackSettings = PlaybackSettings(),
    val voice: VoiceSettings = VoiceSettings(),
)

/** Settings of the player itself. */
data class PlaybackSettings(val pictureInPicture: Boolean = true)
