/*
 * Builds the objects the whole app shares, in dependency order. One libmpv core, set to keep files
 * open and stay idle, is wrapped by the renderer, player, playlist and their controllers. The
 * settings store's StateFlow feeds the voice controller. All coroutine work runs in one scope
 * whose SupervisorJob keeps one child's failure from cancelling the rest. openFiles expands
 * folders into videos before the playlist sees them.
 */
package com.melderia

import com.melderia.data.DesktopPaths
import com.melderia.data.Settings
import com.melderia.data.SettingsStore
import com.melderia.desktop.DesktopVoiceEngine
import com.melderia.playback.PlaybackController
import com.melderia.playback.Playlist
import com.melderia.playback.SegmentSkips
import com.melderia.player.Player
import com.melderia.player.desktop.MpvCore
import com.melderia.player.desktop.VideoRenderer
import com.melderia.ui.mobile.DesktopDialogs
import com.melderia.voice.VoiceController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow

/** The app's parts, made once at start and shared by every window. */
class AppContainer(
    private val exit: () -> Unit,
    dataDir: File = DesktopPaths.dataDir(),
) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val settingsStore = SettingsStore(File(dataDir, "settings.properties"))
    val settings: StateFlow<Settings> = settingsStore.settings
    val core = MpvCore(mapOf("keep-open" to "yes", "idle" to "yes", "osd-level" to "1"))
    val renderer = VideoRenderer(core)
    val player = Player(core)
    val playback = PlaybackController(player)
    val playlist = Playlist(core)
    val skips = SegmentSkips(player, scope)
    /**
     * The voice server comes from a JVM system property, so it is null when that property is
     * unset.
     */
    val voice = VoiceController(scope, DesktopVoiceEngine(), System.getProperty("melderia.voiceServer"), settings, settingsStore)

    /** Plays [videos] (folders give their videos), or queues them when [toPlaylist]. */
    fun openFiles(videos: List<File>, toPlaylist: Boolean) {
        playlist.open(videos.flatMap { DesktopDialogs.videosIn(it.toPath()) }, toPlaylist)
        // The check uses the list as given, not the expanded one, so a folder with no videos in it
        // still switches to the player.
        if (!toPlaylist && videos.isNotEmpty()) playlist.showPlayer()
    }

    fun exitApp() = exit()
}
