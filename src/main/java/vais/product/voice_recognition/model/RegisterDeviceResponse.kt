/*
 * Gson model of the reply that VaisService.registerDevice returns: a message plus optional nested
 * data.
 */
package vais.product.voice_recognition.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RegisterDeviceResponse {
    @SerializedName("msg")
    @Expose
    var msg: String? = null

    @SerializedName("data")
    @Expose
    var data: Data? = null
}
