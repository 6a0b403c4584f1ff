package com.melderia.voice

/** The short cues played on joining, leaving and switching the mic. */
enum class VoiceSound { JOIN, LEAVE, MIC_ON, MIC_OFF }
