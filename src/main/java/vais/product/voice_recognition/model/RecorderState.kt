/*
 * The states a recorder can be in: recording, paused or stopped.
 */
package vais.product.voice_recognition.model

enum class RecorderState {
    RECORDING,
    PAUSE,
    STOP
}
