/*
 * Gson model of a verify result; the JSON field score maps to utt and is_verify maps to verify.
 */
package vais.product.voice_recognition.model

import com.google.gson.annotations.SerializedName

class DataVerifyResponse {
    @SerializedName("score")
    var utt: Double? = 0.0

    @SerializedName("is_verify")
    var verify: Boolean? = false
}
