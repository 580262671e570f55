/*
 * Gson model of the verify endpoint's reply: a message and the score data, both nullable.
 */
package vais.product.voice_recognition.model

import com.google.gson.annotations.SerializedName

class VerifyResponse {
    @SerializedName("msg")
    var msg: String? = null

    @SerializedName("data")
    var dataVerifyResponse: DataVerifyResponse? = null
}
