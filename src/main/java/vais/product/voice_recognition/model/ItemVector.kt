/*
 * Gson model of one item in the extract reply, holding an optional float vector.
 */
package vais.product.voice_recognition.model

import com.google.gson.annotations.SerializedName

class ItemVector {
    @SerializedName("vector")
    var vector: Array<Float>? = null
}
