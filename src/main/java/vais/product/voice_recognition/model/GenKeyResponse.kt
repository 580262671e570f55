/*
 * Gson model of the extract endpoint's reply: a message and its data object, both nullable.
 */
package vais.product.voice_recognition.model

import com.google.gson.annotations.SerializedName

class GenKeyResponse {
    @SerializedName("msg")
    var msg: String? = null

    @SerializedName("data")
    var dataGenKeyResponse: DataGenKeyResponse? = null
}
