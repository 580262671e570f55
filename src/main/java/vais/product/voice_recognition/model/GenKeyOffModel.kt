/*
 * A named float array whose equals and hashCode both look at array contents, so two equal models
 * also hash alike.
 */
package vais.product.voice_recognition.model

data class GenKeyOffModel(
    val name: String? = "",
    var value: FloatArray? = null
) {
    // Compares the float array by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GenKeyOffModel

        if (name != other.name) return false
        if (value != null) {
            if (other.value == null) return false
            if (!value!!.contentEquals(other.value!!)) return false
        } else if (other.value != null) return false

        return true
    }

    /**
     * A null name or value contributes 0 to the hash, so with both null the result is 31*0+0 = 0.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (value?.contentHashCode() ?: 0)
        return result
    }
}
