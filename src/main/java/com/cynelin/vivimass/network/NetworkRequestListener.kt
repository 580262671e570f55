/*
 * Callbacks for one network request: start, finish, and a success or error result; onSuccess may
 * throw JSONException while it handles the returned string.
 */
package com.cynelin.vivimass.network

import org.json.JSONException

interface NetworkRequestListener {
    fun startRequest()
    fun finishRequest()

    @Throws(JSONException::class)
    fun onSuccess(data: String)
    fun onError(error: String)
}
