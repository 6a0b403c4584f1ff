/*
 * Feeds keys through handleShortcut into a fake ShortcutTarget that logs every action, player call
 * and back request. The log shows what each key reached and in what order, and the Boolean results
 * show which keys were consumed.
 */
package com.melderia.desktop

import androidx.compose.ui.input.key.Key
import com.melderia.playback.PlaybackAction
import com.melderia.ui.mobile.PlayerInput
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ShortcutsTest {
    /**
     * performs sets every action's answer; hasPlayer false leaves the target without a player.
     */
    private class Target(var performs: Boolean = true, hasPlayer: Boolean = true) : ShortcutTarget {
        val log = mutableListOf<String>()
        /**
         * The first callback logs "toggle" and the second logs "show"; the tests read these to see
         * controls being toggled or shown.
         */
        override val player = if (hasPlayer) PlayerInput(null, { log += "toggle" }, { log += "show" }) else null
        override var isFullscreen = false
        override fun perform(action: PlaybackAction) = performs.also { log += action.name }
        override fun back() = true.also { log += "back" }
    }

    private fun Target.press(key: Key, shift: Boolean = false, meta: Boolean = false) =
        handleShortcut(key, ctrl = false, alt = false, shift = shift, meta = meta, target = this)

    @Test
    fun escapeLeavesFullscreenBeforeGoingBack() {
        val target = Target().apply { isFullscreen = true }
        // In fullscreen, Escape only leaves fullscreen; back runs on the second press.
        assertTrue(target.press(Key.Escape))
        assertFalse(target.isFullscreen)
        assertEquals(emptyList(), target.log)
        assertTrue(target.press(Key.Escape))
        assertEquals(listOf("back"), target.log)
    }

    @Test
    fun transportKeysReachThePlayerAndShowTheControls() {
        val target = Target()
        assertTrue(target.press(Key.Spacebar))
        assertTrue(target.press(Key.N, shift = true))
        assertTrue(target.press(Key.F))
        assertTrue(target.isFullscreen)
        assertTrue(target.press(Key.C))
        // Space and Shift+N each perform an action and then show the controls. F only flips
        // fullscreen, and C toggles the controls.
        assertEquals(listOf("PlayPause", "show", "NextFile", "show", "toggle"), target.log)
    }

    @Test
    fun metaChordsUnmappedKeysAndRefusedActionsAreNotConsumed() {
        val target = Target(performs = false)
        assertFalse(target.press(Key.Spacebar, meta = true))
        assertFalse(target.press(Key.Q))
        assertFalse(target.press(Key.DirectionLeft))
        // Left arrow reached SeekBack but was refused, so nothing was shown and the key was not
        // consumed.
        assertEquals(listOf("SeekBack"), target.log, "a refused action shows no controls")
        val empty = Target(hasPlayer = false)
        // Without a player, even mapped keys are not consumed and nothing is logged.
        assertFalse(empty.press(Key.Spacebar))
        assertFalse(empty.press(Key.F))
        assertEquals(emptyList(), empty.log)
    }
}
