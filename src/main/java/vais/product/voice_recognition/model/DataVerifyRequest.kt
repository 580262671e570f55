/*
 * Holds a float vector; the no-argument constructor leaves it unset, so reading it before
 * assignment throws.
 */
package vais.product.voice_recognition.model

class DataVerifyRequest {
    lateinit var vector: Array<Float>

    constructor()
    constructor(vector: Array<Float>) : this() {
        this.vector = vector
    }
}
