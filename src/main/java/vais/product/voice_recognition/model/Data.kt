/*
 * Gson model for the optional device record nested inside a registration response.
 */
package vais.product.voice_recognition.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Data {
    @SerializedName("record")
    @Expose
    var record: Record? = null
}
