package com.melderia.voice

/** An audio device offered to the user; the empty [id] is the system default. */
data class VoiceAudioDevice(val id: String, val label: String, val isDefault: Boolean)
