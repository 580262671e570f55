/*
 * Holds the result of a key generation: a GenkeyState, an optional byte payload and an error
 * string. hashCode uses contentHashCode so that models the custom equals treats as equal also get
 * the same hash.
 */
package vais.product.voice_recognition.model

data class GenKeyModel(
    val genkeyState: GenkeyState,
    var value: ByteArray? = null,
    val error: String? = ""
) {
    // Compares the byte array by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The classes must match exactly, so an object of a subclass never equals a GenKeyModel.
        if (javaClass != other?.javaClass) return false

        other as GenKeyModel

        if (genkeyState != other.genkeyState) return false
        // A null value equals only a null value; two non-null arrays must match element by
        // element.
        if (value != null) {
            if (other.value == null) return false
            if (!value!!.contentEquals(other.value!!)) return false
        } else if (other.value != null) return false
        if (error != other.error) return false

        return true
    }

    override fun hashCode(): Int {
        var result = genkeyState.hashCode()
        result = 31 * result + (value?.contentHashCode() ?: 0)
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }
}
