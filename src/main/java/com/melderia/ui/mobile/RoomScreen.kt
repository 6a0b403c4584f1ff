package com.melderia.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melderia.AppContainer
import com.melderia.desktop.classicModeOff
import kotlinx.coroutines.launch

/** The room: what plays and what is queued, the settings, the notices and voice. */
@Composable
fun RoomScreen(container: AppContainer, notices: List<String>) {
    val palette = LocalPalette.current
    val entries by container.playlist.entries.collectAsState()
    val nowPlaying by container.playlist.nowPlaying.collectAsState()
    val settings by container.settings.collectAsState()
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().background(palette.background).padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        notices.forEach { PlainText(it, color = palette.accent) }
        PlainText("Drop videos, folders or subtitle files on the window to play them.")
        entries.forEach { entry ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PlainText(if (entry == nowPlaying) "▶ ${entry.title}" else "   ${entry.title}")
            }
        }
        if (nowPlaying != null) PlainButton("Open player") { container.playlist.showPlayer() }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PlainButton("Classic mode", active = settings.classicMode) {
                scope.launch { if (settings.classicMode) classicModeOff(container) else container.settingsStore.saveClassicMode(true) }
            }
            PlainButton("Close together", active = settings.classicCloseTogether) {
                scope.launch { container.settingsStore.saveClassicCloseTogether(!settings.classicCloseTogether) }
            }
            PlainButton("Mini player on minimize", active = settings.playback.pictureInPicture) {
                scope.launch { container.settingsStore.savePictureInPicture(!settings.playback.pictureInPicture) }
            }
        }
        VoiceRow(container.voice)
    }
}
