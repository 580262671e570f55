/*
 * Wraps one shared OkHttp client so callers can run GET, JSON POST, encrypted POST and
 * image-upload requests and get results through a NetworkRequestListener. Each public method first
 * checks connectivity and, when offline, reports onError straight away on the caller's thread with
 * no startRequest or finishRequest. Otherwise it builds the request, calls startRequest, and
 * enqueues the call. OkHttp then runs a callback on its own thread, which reads the body there and
 * moves to the main thread. On the main thread exactly one of onSuccess or onError fires, followed
 * by finishRequest.
 */
package com.cynelin.vivimass.network

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.os.StrictMode.ThreadPolicy
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.FileUtils
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.common.CynelinSercurityFunc
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Holds the client and the URL strings as process-wide state, created once when the object is
 * first accessed.
 */
object NetworkRequest {
    /**
     * All four limits are 45 seconds; callTimeout bounds the whole call end to end, so a reply can
     * fail even when each connect, write and read phase stays under its own limit.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(45, TimeUnit.SECONDS) // thời gian kết nối
        .writeTimeout(45, TimeUnit.SECONDS) // thời gian xử lý request
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()
    /**
     * Content type for both POST helpers that send a text body.
     */
    val MEDIA_TYPE_JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    val URL_ROOT_TAI_CHINH: String = System.getProperty("vivimass.server", "https://server.example/")

    /**
     * Format templates whose %s is filled with String.format; uploadImages fills LINK_UPLOAD_IMAGE
     * with the account id.
     */
    val LINK_LOAD_IMAGE = URL_ROOT_TAI_CHINH + "vmbank/services/media/getImage?id=%s"
    val LINK_UPLOAD_IMAGE = URL_ROOT_TAI_CHINH + "vmbank/services/media/upload1/%s"
    val LINK_UPLOAD_IMAGE_DN = URL_ROOT_TAI_CHINH + "vmbank/services/media/uploadVer2/%s"

    /**
     * Prefixes that callers extend with an endpoint name.
     */
    val ROOT_URL_TOKEN = URL_ROOT_TAI_CHINH + "vmbank/services/auth/"


    val ROOT_URL = URL_ROOT_TAI_CHINH + "vmbank/services/account/"
    val URL_ROOT_PUSH = URL_ROOT_TAI_CHINH + "pushNotification/services/adminPush/"
    /**
     * Unlike the values above it carries no host, so on its own it is not a full URL.
     */
    val END_LINK_CHECK_POINT = "pushNotification/services/adminPush/checkPoint"

    /** The body of a successful reply, read on OkHttp's thread; null for a failed reply or a broken read. */
    private fun readBody(response: Response): String? = try {
        // The use block closes the response after string() consumes the body. A non-2xx status
        // yields null even when the server sent a body, so that text never reaches the listener.
        response.use { if (response.isSuccessful) response.body?.string() else null }
    } catch (e: IOException) {
        // A read failure is folded into null, so onResponse treats it the same as a failed status.
        null
    }

    /**
     * Plain GET with no body and no encryption step; the reply text is handed to onSuccess
     * unchanged.
     */
    fun callGetRequest(context: Context, url: String, listener: NetworkRequestListener) {
        // Offline path: onError runs synchronously on the calling thread, and the listener sees no
        // startRequest or finishRequest.
        if (!TienIch.isNetworkConnected(context)) {
            val err =
                context.getString(R.string.title_unavailable_internet_connection)
            listener.onError(err)

            return
        }
        val request = Request.Builder()
            .url(url)
            .build()
        // Called on the caller's thread before enqueue, so every startRequest is later paired with
        // a finishRequest from one of the callbacks.
        listener.startRequest()
        // enqueue returns at once; both callbacks run on an OkHttp dispatcher thread, not the main
        // thread.
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                VMLog.d("NetworkLog", "Get request error: ${e.message}")
                // An Activity runs the block through runOnUiThread; any other context, such as an
                // application context, uses a main-looper Handler. Either way, listener code runs
                // on the main thread.
                if (context is Activity) {
                    context.runOnUiThread {
                        // chuyen ve UI Thread de xu ly
                        val err: String = if (e.message.isNullOrEmpty()) {
                            context.getString(R.string.title_server_error)

                        } else {
                            e.message.toString()
                        }
                        listener.onError(err)

                        listener.finishRequest()
                    }
                } else {
                    // Used for contexts that are not an Activity and have no runOnUiThread of
                    // their own.
                    Handler(Looper.getMainLooper()).post {
                        val err: String = if (e.message.isNullOrEmpty()) {
                            context.getString(R.string.title_server_error)

                        } else {
                            e.message.toString()
                        }
                        listener.onError(err)
                        listener.finishRequest()
                    }
                }
            }


            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the background thread, before posting, so the main
                // thread never blocks on network input.
                val bodyStr = readBody(response)
                if (context is Activity) {
                    context.runOnUiThread {
                        response.use {
                            // Null covers both a non-2xx status and a read error. A successful but
                            // empty body arrives as "" and still goes to onSuccess.
                            if (bodyStr != null) {
                                listener.onSuccess(bodyStr)
                            } else {
                                // Error
                                listener.onError(context.getString(R.string.title_server_error))
                            }
                        }
                        //update completely
                        listener.finishRequest()

                    }
                } else {
                    // Same delivery as the Activity branch, posted through the main looper
                    // instead.
                    Handler(Looper.getMainLooper()).post {
                        response.use {
                            if (bodyStr != null) {
                                listener.onSuccess(bodyStr)
                            } else {
                                // Error
                                listener.onError(context.getString(R.string.title_server_error))
                            }
                        }
                        //update completely
                        listener.finishRequest()
                    }
                }
            }
        })
    }

    /**
     * Sends the JSON text as given, with no encryption step, unlike callPostRequest; callbacks
     * follow the same order as the GET helper.
     */
    fun callPostRequestChuaChuanHoa(
        context: Context,
        url: String,
        jsonBody: String,
        listener: NetworkRequestListener
    ) {
        if (!TienIch.isNetworkConnected(context)) {
            val err = context.getString(R.string.title_unavailable_internet_connection)
            listener.onError(err)
            return
        }
        // Parsing runs on the caller's thread before startRequest, so malformed JSON or a
        // top-level array throws JSONException here and the listener gets no callback. Serializing
        // again drops extra whitespace: "{ \"a\" : 1 }" is sent as "{\"a\":1}".
        val jObject = JSONObject(jsonBody)
        val body: RequestBody =
            jObject.toString().toRequestBody(MEDIA_TYPE_JSON)
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        listener.startRequest()

        StrictMode.setThreadPolicy(ThreadPolicy.Builder().permitAll().build())

        client.newCall(request).enqueue(object : Callback {

            // Failure handling matches callGetRequest: message or fallback text, then onError,
            // then finishRequest on the main thread.
            override fun onFailure(call: Call, e: IOException) {
                VMLog.d("NetworkLog", "Post request error: ${e.message}")
                if (context is Activity) {
                    context.runOnUiThread {
                        val err: String = if (e.message.isNullOrEmpty()) {
                            context.getString(R.string.title_server_error)

                        } else {
                            e.message.toString()
                        }
                        listener.onError(err)
                        listener.finishRequest()
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        val err: String = if (e.message.isNullOrEmpty()) {
                            context.getString(R.string.title_server_error)

                        } else {
                            e.message.toString()
                        }
                        listener.onError(err)
                        listener.finishRequest()
                    }
                }
            }


            override fun onResponse(call: Call, response: Response) {
                // Read off the main thread, as in callGetRequest.
                val bodyStr = readBody(response)
                if (context is Activity) {
                    context.runOnUiThread {
                        response.use {
                            if (bodyStr != null) {
                                listener.onSuccess(bodyStr)
                            } else {
                                // Error
                                listener.onError(context.getString(R.string.title_server_error))
                            }
                        }
                        //update completely
                        listener.finishRequest()
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        response.use {
                            if (bodyStr != null) {
                                listener.onSuccess(bodyStr)
                            } else {
                                // Error
                                listener.onError(context.getString(R.string.title_server_error))
                            }
                        }
                        //update completely
                        listener.finishRequest()
                    }
                }
            }
        })
    }

    /**
     * Encrypts the JSON text with encryptTripleDES, using the three keys held by TienIch, then
     * passes the ciphertext through chuanHoaDuLieuGui with TienIch.prefix. The result is sent as
     * the body. The reply body reaches onSuccess without any transformation in this method.
     */
    fun callPostRequest(
        context: Context,
        url: String,
        jsonBody: String,
        listener: NetworkRequestListener
    ) {
        if (!TienIch.isNetworkConnected(context)) {
            val err =
                context.getString(R.string.title_unavailable_internet_connection)

            listener.onError(err)


            return
        }
        // mã hóa TripleDES rồi chuẩn hóa dữ liệu trước khi gửi
        val encodeStr: String =
            CynelinSercurityFunc.encryptTripleDES(TienIch.key1, TienIch.key2, TienIch.key3, jsonBody)
        // This step takes the ciphertext, not the plain JSON, so the prefix is applied to
        // already-encrypted data.
        val dataAfterNormalize: String =
            CynelinSercurityFunc.chuanHoaDuLieuGui(TienIch.prefix, encodeStr)

        VMLog.d("NetworkLog", "callPostRequest url: $url")
        VMLog.d("NetworkLog", "data chuan hoa: $dataAfterNormalize")

        // The encoded string goes out as-is under the JSON content type; it is not parsed as JSON
        // first.
        val body: RequestBody = dataAfterNormalize.toRequestBody(MEDIA_TYPE_JSON)
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        // As in the other helpers, startRequest comes only after encryption has succeeded, just
        // before the call is enqueued.
        listener.startRequest()

        StrictMode.setThreadPolicy(ThreadPolicy.Builder().permitAll().build())

        client.newCall(request).enqueue(object : Callback {

            // Same failure path as the other helpers.
            override fun onFailure(call: Call, e: IOException) {
                VMLog.d("NetworkLog", "Post request error: ${e.message}")
                if (context is Activity) {
                    context.runOnUiThread {
                        val err: String = if (e.message.isNullOrEmpty()) {
                            context.getString(R.string.title_server_error)

                        } else {
                            e.message.toString()
                        }
                        listener.onError(err)
                        listener.finishRequest()
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        val err: String = if (e.message.isNullOrEmpty()) {
                            context.getString(R.string.title_server_error)

                        } else {
                            e.message.toString()
                        }
                        listener.onError(err)
                        listener.finishRequest()
                    }
                }
            }


            override fun onResponse(call: Call, response: Response) {
                // Body read on the OkHttp thread before the hop to the main thread.
                val bodyStr = readBody(response)
                if (context is Activity) {
                    context.runOnUiThread {
                        response.use {
                            if (bodyStr != null) {
                                listener.onSuccess(bodyStr)
                            } else {
                                // Error
                                listener.onError(context.getString(R.string.title_server_error))
                            }
                        }
                        //update completely
                        listener.finishRequest()
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        response.use {
                            if (bodyStr != null) {
                                listener.onSuccess(bodyStr)
                            } else {
                                // Error
                                listener.onError(context.getString(R.string.title_server_error))
                            }
                        }
                        //update completely
                        listener.finishRequest()
                    }
                }
            }
        })
    }

    /**
     * Reads the image file, passes its bytes through resizeBase64Image, and posts the result as
     * form field "upload1" to LINK_UPLOAD_IMAGE for the given account.
     */
    fun uploadImages(
        context: Context,
        idAcount: String,
        path: String,
        listener: NetworkRequestListener
    ) {
        if (!TienIch.isNetworkConnected(context)) {
            val err =
                context.getString(R.string.title_unavailable_internet_connection)
            listener.onError(err)
            return
        }

        // The id is inserted verbatim: "A12" gives a URL ending in "media/upload1/A12".
        val url = String.format(LINK_UPLOAD_IMAGE, idAcount)

        VMLog.e("upload", "url=$url")
        // The file read and resize run on the calling thread, before startRequest, so their cost
        // is paid synchronously by the caller.
        val binary = FileUtils.getBinaryDataFromFile(path)
        val reSizeBase64 = FileUtils.resizeBase64Image(binary)
        // FormBody sends application/x-www-form-urlencoded and percent-encodes the value, so
        // characters such as '+' and '/' in the text are escaped on the wire.
        val formBody: RequestBody = FormBody.Builder()
            .add("upload1", reSizeBase64)
            .build()
        val request = Request.Builder()
            .url(url)
            .post(formBody)
            .build()

        // Called only after the body has been built, so a failure while preparing the image leaves
        // startRequest uncalled.
        listener.startRequest()
        StrictMode.setThreadPolicy(ThreadPolicy.Builder().permitAll().build())
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                VMLog.d("NetworkLog", "Post request error: ${e.message}")
                if (context is Activity) {
                    context.runOnUiThread {
                        val err: String = if (e.message.isNullOrEmpty()) {
                            context.getString(R.string.title_server_error)

                        } else {
                            e.message.toString()
                        }
                        listener.onError(err)
                        listener.finishRequest()
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        val err: String = if (e.message.isNullOrEmpty()) {
                            context.getString(R.string.title_server_error)

                        } else {
                            e.message.toString()
                        }
                        listener.onError(err)
                        listener.finishRequest()
                    }
                }

            }

            override fun onResponse(call: Call, response: Response) {
                // Upload replies go through the same readBody rule: only a 2xx status with a
                // readable body counts as success.
                val bodyStr = readBody(response)
                if (context is Activity) {
                    context.runOnUiThread {
                        response.use {
                            if (bodyStr != null) {
                                listener.onSuccess(
                                    bodyStr
                                )
                            } else {
                                // Error
                                listener.onError(context.getString(R.string.title_server_error))
                            }
                        }
                        // Runs after either outcome, closing the pair opened by startRequest.
                        listener.finishRequest()
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        response.use {
                            if (bodyStr != null) {
                                listener.onSuccess(
                                    bodyStr
                                )
                            } else {
                                // Error
                                listener.onError(context.getString(R.string.title_server_error))
                            }
                        }
                        // Main-looper counterpart of the finishRequest above.
                        listener.finishRequest()
                    }
                }
            }
        })
    }
}
