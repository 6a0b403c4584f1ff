package com.melderia.voice

/** Where the capture chain runs. */
enum class VoiceChainPlatform { DESKTOP }
