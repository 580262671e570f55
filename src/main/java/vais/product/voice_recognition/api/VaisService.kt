/*
 * Retrofit declarations for three POST endpoints: extract sends a raw body and returns a
 * GenKeyResponse, check sends a multipart request and returns a VerifyResponse, and device
 * registration sends a raw body and returns a RegisterDeviceResponse.
 */
package vais.product.voice_recognition.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import vais.product.voice_recognition.model.GenKeyResponse
import vais.product.voice_recognition.model.RegisterDeviceResponse
import vais.product.voice_recognition.model.VerifyResponse

interface VaisService {
    @POST("api/sre/verify/extract")
    fun genKey(
        @Body file: RequestBody
    ): Call<GenKeyResponse>

    /**
     * encodeKey is sent as the part named payload; the audio part supplies its own name and
     * headers.
     */
    @POST("api/sre/verify/check")
    @Multipart
    fun verify(
        @Part("payload") encodeKey: RequestBody,
        @Part audio: MultipartBody.Part
    ): Call<VerifyResponse>

    @POST("api/sre/phone-devices/register")
    fun registerDevice(@Body params: RequestBody): Call<RegisterDeviceResponse>
}
