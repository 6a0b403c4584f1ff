// Stand-in for DeepFilterNet3 AI noise suppression: no model or runtime is shipped, so it reports
// itself unavailable with that reason and leaves frames unchanged.
package com.melderia.voice

class DeepFilterNetProcessor(onAvailabilityChanged: (String?) -> Unit) {
    val isAvailable: Boolean = false
    val failureReason: String? = "DeepFilterNet3 model is not shipped"

    fun processFrame20ms(frame: ShortArray, channels: Int): ShortArray = frame

    fun close() {}
}
