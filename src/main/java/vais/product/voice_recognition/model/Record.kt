/*
 * Gson model of the device record inside a registration response. Every field is nullable and
 * stays null when the JSON leaves it out, and both timestamps are kept as raw strings.
 */
package vais.product.voice_recognition.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Record {
    @SerializedName("status")
    @Expose
    var status: Int? = null

    @SerializedName("deviceId")
    @Expose
    var deviceId: String? = null

    @SerializedName("created_at")
    @Expose
    var createdAt: String? = null

    @SerializedName("updated_at")
    @Expose
    var updatedAt: String? = null

    @SerializedName("info")
    @Expose
    var info: Info? = null

    @SerializedName("id")
    @Expose
    var id: String? = null
}
