/*
 * Pairs a verification state with an error string that defaults to empty.
 */
package vais.product.voice_recognition.model

data class ValueVerifyModel(
    val valueVerify: ValueVerify,
    val error: String? = ""
)
