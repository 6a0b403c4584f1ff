package com.melderia.playback

import androidx.compose.ui.input.key.Key

/** What a key asks of the player; [showsControls] brings the controls up once it is done. */
enum class PlaybackAction(val showsControls: Boolean) {
    PlayPause(true),
    SeekBack(true),
    SeekForward(true),
    VolumeUp(true),
    VolumeDown(true),
    Mute(true),
    NextFile(true),
    PreviousFile(true),
    Fullscreen(false),
    ToggleControls(false),
    TogglePip(false),
    SkipSegment(true),
    FocusChat(false),
    ToggleMic(false),
}

/**
 * The action a key press stands for; null when it stands for none. Ctrl and Alt chords are left
 * alone; Shift only goes with N and P (next and previous file).
 */
fun playbackAction(key: Key, shift: Boolean, ctrl: Boolean, alt: Boolean): PlaybackAction? {
    if (ctrl || alt) return null
    if (shift) {
        return when (key) {
            Key.N -> PlaybackAction.NextFile
            Key.P -> PlaybackAction.PreviousFile
            else -> null
        }
    }
    return when (key) {
        Key.Spacebar, Key.K -> PlaybackAction.PlayPause
        Key.DirectionLeft -> PlaybackAction.SeekBack
        Key.DirectionRight -> PlaybackAction.SeekForward
        Key.DirectionUp -> PlaybackAction.VolumeUp
        Key.DirectionDown -> PlaybackAction.VolumeDown
        Key.M -> PlaybackAction.Mute
        Key.F -> PlaybackAction.Fullscreen
        Key.C -> PlaybackAction.ToggleControls
        Key.I -> PlaybackAction.TogglePip
        Key.S -> PlaybackAction.SkipSegment
        Key.Enter -> PlaybackAction.FocusChat
        Key.V -> PlaybackAction.ToggleMic
        else -> null
    }
}
