/*
 * Keeps the settings in a StateFlow loaded from a properties file at construction. Each save
 * helper applies a copy-based change to that state, so collectors see the new value before the
 * disk write. It then serializes every field, with voice settings written by VoiceSettings.store,
 * and writes the file on the IO dispatcher.
 */
package com.melderia.data

import com.melderia.voice.VoiceSettings
import java.io.File
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Keeps [Settings] in a plain properties file; every save writes the whole file. */
class SettingsStore(private val file: File) {
    private val state = MutableStateFlow(load())
    val settings: StateFlow<Settings> = state.asStateFlow()

    suspend fun saveClassicMode(on: Boolean) = save { it.copy(classicMode = on) }
    suspend fun saveClassicCloseTogether(on: Boolean) = save { it.copy(classicCloseTogether = on) }
    suspend fun savePictureInPicture(on: Boolean) = save { it.copy(playback = it.playback.copy(pictureInPicture = on)) }
    suspend fun saveVoice(voice: VoiceSettings) = save { it.copy(voice = voice) }

    private suspend fun save(change: (Settings) -> Settings) {
        state.update(change)
        // The file is built from the state after the update, so every field is written each time,
        // not only the one that changed.
        val s = state.value
        val p = Properties()
        p["classicMode"] = s.classicMode.toString()
        p["classicCloseTogether"] = s.classicCloseTogether.toString()
        p["pictureInPicture"] = s.playback.pictureInPicture.toString()
        s.voice.store(p)
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            file.outputStream().use { p.store(it, "MeldeRia settings") }
        }
    }

    private fun load(): Settings {
        val p = Properties()
        // A missing or unreadable file leaves the properties empty, so every setting takes its
        // default.
        runCatching { file.inputStream().use(p::load) }
        val defaults = Settings()
        // toBooleanStrictOrNull accepts only the exact strings true and false, so a stored TRUE or
        // yes falls back to the default.
        fun flag(key: String, default: Boolean) = p.getProperty(key)?.toBooleanStrictOrNull() ?: default
        return Settings(
            classicMode = flag("classicMode", defaults.classicMode),
            classicCloseTogether = flag("classicCloseTogether", defaults.classicCloseTogether),
            playback = PlaybackSettings(flag("pictureInPicture", defaults.playback.pictureInPicture)),
            voice = VoiceSettings.load(p),
        )
    }
}
