/*
 * Decides which capture stages run from the user's preferences and from what loaded. It also
 * builds a notice for each wanted stage that cannot run. build derives every flag from these
 * inputs, and logLine prints them for diagnostics.
 */
package com.melderia.voice

/**
 * Which capture stages run. WebRTC's audio processing (echo cancellation, AGC, noise suppression)
 * and DeepFilterNet run only in the lobby capture chain and only when loaded;
 * DeepFilterNet replaces WebRTC noise suppression, and the session's own spectral noise
 * suppression stands in when neither runs. The session's AGC stage follows [webrtcAgcEnabled], so AGC
 * runs even without the APM.
 */
data class VoiceProcessingChain(
    val platform: VoiceChainPlatform,
    val lobbyConnected: Boolean,
    val webrtcAecEnabled: Boolean,
    val webrtcAgcEnabled: Boolean,
    val webrtcNsEnabled: Boolean,
    val deepFilterNetEnabled: Boolean,
    val spectralNsEnabled: Boolean,
    /** What was asked for but does not run, and why; null when nothing is missing. */
    val fallbackNotice: String?,
) {
    fun logLine(): String =
        "VoiceChain platform=$platform lobby=$lobbyConnected aec=$webrtcAecEnabled agc=$webrtcAgcEnabled " +
            "webrtcNs=$webrtcNsEnabled dfn=$deepFilterNetEnabled spectralNs=$spectralNsEnabled" +
            (fallbackNotice?.let { " notice=\"$it\"" } ?: "")

    companion object {
        fun build(
            platform: VoiceChainPlatform,
            lobbyConnected: Boolean,
            echoCancellationPref: Boolean = true,
            autoGainControlPref: Boolean = true,
            noiseSuppressionPref: Boolean = true,
            aiNoiseSuppressionPref: Boolean = false,
            webrtcApmAvailable: Boolean = true,
            deepFilterNetFallbackReason: String? = null,
            aiButtonEnabled: Boolean = true,
        ): VoiceProcessingChain {
            // Echo cancellation and WebRTC noise suppression need both a connected lobby and a
            // loaded APM.
            val apm = lobbyConnected && webrtcApmAvailable
            // DeepFilterNet runs only when connected, wanted, allowed by aiButtonEnabled and given
            // no fallback reason.
            val dfn = lobbyConnected && aiNoiseSuppressionPref && aiButtonEnabled &&
                deepFilterNetFallbackReason == null
            // AI noise suppression that cannot run falls back to the ordinary suppressors.
            val nsWanted = noiseSuppressionPref || aiNoiseSuppressionPref
            // Suppose AI suppression is wanted, a fallback reason is given and the APM loaded.
            // Then dfn is false and nsWanted true, so WebRTC suppression runs. If the APM is also
            // missing, spectral suppression runs instead.
            val webrtcNs = apm && nsWanted && !dfn
            val notices = buildList {
                // Notices are built only while connected, so out of a lobby nothing is reported
                // missing.
                if (lobbyConnected && !webrtcApmAvailable && echoCancellationPref) {
                    add("Echo cancellation is off: WebRTC audio processing did not load")
                }
                // With no reason given, the notice says "not loaded", which also covers a disabled
                // AI button.
                if (aiNoiseSuppressionPref && !dfn && lobbyConnected) {
                    add("AI noise suppression is off (${deepFilterNetFallbackReason ?: "not loaded"}); standard noise suppression is used")
                }
            }
            // webrtcAgcEnabled follows the preference alone, even out of a lobby.
            // spectralNsEnabled is true exactly when noise suppression is wanted and neither other
            // suppressor runs.
            return VoiceProcessingChain(
                platform = platform,
                lobbyConnected = lobbyConnected,
                webrtcAecEnabled = apm && echoCancellationPref,
                // The session's AGC stage runs too.
                webrtcAgcEnabled = autoGainControlPref,
                webrtcNsEnabled = webrtcNs,
                deepFilterNetEnabled = dfn,
                spectralNsEnabled = nsWanted && !webrtcNs && !dfn,
                fallbackNotice = notices.joinToString(" · ").ifEmpty { null },
            )
        }

        /** The lobby chain (with its processors) is used whenever something captures for a session. */
        fun useLobbyCaptureChain(inMediaSession: Boolean, activeDiscord: Boolean, micTestActive: Boolean): Boolean =
            inMediaSession || activeDiscord || micTestActive
    }
}
