package com.melderia.voice

/** Whether a microphone can be opened at all. */
enum class VoiceCaptureKind { NONE, OPEN }
