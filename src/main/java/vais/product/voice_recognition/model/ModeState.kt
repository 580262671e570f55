/*
 * A mode flag with exactly two values, online and offline.
 */
package vais.product.voice_recognition.model

enum class ModeState {
    ONLINE,
    OFFLINE
}
