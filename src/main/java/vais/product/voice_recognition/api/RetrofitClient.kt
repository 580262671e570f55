/*
 * Builds a single VaisService through Retrofit with Gson conversion and hands that same instance
 * to every caller.
 */
package vais.product.voice_recognition.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Built on first access; the base URL comes from the vivimass.vaisUrl system property and
     * falls back to the fixed default when the property is unset.
     */
    private val service: VaisService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("vivimass.vaisUrl", "https://sre.vais.vn/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(VaisService::class.java)
    }

    fun getInstance(): VaisService {
        return service
    }
}
