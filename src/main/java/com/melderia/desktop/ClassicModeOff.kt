package com.melderia.desktop

import com.melderia.AppContainer

// Leaves classic mode and shows the player again if a file is loaded.
suspend fun classicModeOff(container: AppContainer) {
    container.settingsStore.saveClassicMode(false)
    // With no file loaded, the current screen stays as it is.
    if (container.player.state.value.fileLoaded) container.playlist.showPlayer()
}
