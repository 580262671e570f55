/*
 * The states a verification can be in; ValueVerifyModel carries one along with an optional error.
 */
package vais.product.voice_recognition.model

enum class ValueVerify {
    Loading,
    SUCCESS,
    FAIL
}
