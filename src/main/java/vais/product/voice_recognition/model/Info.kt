/*
 * Gson model of a device record's info block, with an optional note and an optional version
 * string.
 */
package vais.product.voice_recognition.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Info {
    @SerializedName("note")
    @Expose
    var note: String? = null

    @SerializedName("version")
    @Expose
    var version: String? = null
}
