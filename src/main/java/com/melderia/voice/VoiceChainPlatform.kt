package com.melderia.voice

/**
 * Where the capture chain runs. On [ANDROID] the system's voice input already cancels echo and
 * levels the voice, and neither WebRTC's audio processing nor DeepFilterNet is shipped.
 */
enum class VoiceChainPlatform { DESKTOP, ANDROID }
