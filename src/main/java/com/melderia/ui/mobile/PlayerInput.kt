package com.melderia.ui.mobile

/** What the window's keys and mouse buttons reach on the player screen that is showing. */
class PlayerInput(
    val skip: ((forward: Boolean) -> Unit)?,
    private val onToggleControls: () -> Unit,
    private val onShowControls: () -> Unit,
) {
    fun toggleControls() = onToggleControls()
    fun showControls() = onShowControls()
}
