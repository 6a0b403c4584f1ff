/*
 * Checks which capture stages VoiceProcessingChain.build enables on desktop, and what notice and
 * log line it reports. The cases vary WebRTC APM availability, the noise suppression preferences,
 * a DeepFilterNet fallback reason and use of the lobby chain. The file also checks when
 * useLobbyCaptureChain selects that chain.
 */
package com.melderia.voice

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class VoiceProcessingChainTest {
    /**
     * Defaults are the lobby chain with APM loaded, WebRTC suppression preferred and AI
     * suppression off, so each test sets only the inputs it examines.
     */
    private fun desktop(lobby: Boolean = true, apm: Boolean = true, ai: Boolean = false, dfnReason: String? = null, nsPref: Boolean = true) =
        VoiceProcessingChain.build(
            VoiceChainPlatform.DESKTOP, lobby, noiseSuppressionPref = nsPref, aiNoiseSuppressionPref = ai,
            webrtcApmAvailable = apm, deepFilterNetFallbackReason = dfnReason,
        )

    @Test
    fun `the lobby chain runs WebRTC processing when it loads`() {
        val c = desktop()
        assertTrue(c.webrtcAecEnabled && c.webrtcAgcEnabled && c.webrtcNsEnabled)
        assertFalse(c.spectralNsEnabled || c.deepFilterNetEnabled)
        assertNull(c.fallbackNotice)
    }

    @Test
    fun `a missing APM leaves echo cancellation out, says so, and the session's stages take over`() {
        val c = desktop(apm = false)
        assertFalse(c.webrtcAecEnabled || c.webrtcNsEnabled)
        // Spectral suppression takes the place of WebRTC's, while gain control stays on.
        assertTrue(c.spectralNsEnabled && c.webrtcAgcEnabled)
        assertTrue(c.fallbackNotice!!.startsWith("Echo cancellation is off"))
        assertTrue(c.logLine().contains("aec=false") && c.logLine().contains("notice="))
    }

    @Test
    fun `AI noise suppression replaces WebRTC's, and falls back to it with the reason`() {
        val dfn = desktop(ai = true, nsPref = false)
        assertTrue(dfn.deepFilterNetEnabled)
        assertFalse(dfn.webrtcNsEnabled || dfn.spectralNsEnabled)
        val fallback = desktop(ai = true, nsPref = false, dfnReason = "no model")
        assertFalse(fallback.deepFilterNetEnabled)
        // The fallback turns WebRTC suppression on even though nsPref is false.
        assertTrue(fallback.webrtcNsEnabled)
        assertTrue(fallback.fallbackNotice!!.contains("no model"))
        // Without a session nothing loads, so nothing is missing yet.
        assertNull(desktop(lobby = false, ai = true).fallbackNotice)
    }

    @Test
    fun `outside the lobby chain only the session's stages run`() {
        val off = desktop(lobby = false)
        // The flags are in the order AEC, WebRTC NS, DeepFilterNet, spectral NS, AGC, and only the
        // last two run.
        assertEquals(listOf(false, false, false, true, true), listOf(off.webrtcAecEnabled, off.webrtcNsEnabled, off.deepFilterNetEnabled, off.spectralNsEnabled, off.webrtcAgcEnabled))
        assertFalse(VoiceProcessingChain.useLobbyCaptureChain(inMediaSession = false, activeDiscord = false, micTestActive = false))
        // An active Discord lobby alone selects the lobby chain.
        assertTrue(VoiceProcessingChain.useLobbyCaptureChain(inMediaSession = false, activeDiscord = true, micTestActive = false))
    }
}
