/*
 * Mutable holder of a type code, a byte payload and a size; data must be assigned before it is
 * read.
 */
package com.cynelin.nxplib

class ObjectCardAuthenticator {
    var type: Int = 0
    lateinit var data: ByteArray
    var size: Long = 0
}
