/*
 * The states a key generation can be in; each GenKeyModel carries one of them.
 */
package vais.product.voice_recognition.model

enum class GenkeyState {
    Loading,
    SUCCESS,
    FAIL
}
