/*
 * Gson model for the data object of the extract reply: its vector items and an encode key.
 */
package vais.product.voice_recognition.model

import com.google.gson.annotations.SerializedName

class DataGenKeyResponse {
    @SerializedName("items")
    var items: ArrayList<ItemVector> = ArrayList()

    @SerializedName("encode_key")
    var encodeKey: String? = null
}
