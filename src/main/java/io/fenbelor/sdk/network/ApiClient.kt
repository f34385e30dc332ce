/*
 * Turns the stored base URL into a Retrofit ApiService backed by an OkHttp client that may sign
 * each request. The interceptor reads signatureGenerator each time a request passes through it.
 * Calling setSDKSignature any time before a request is sent is therefore enough for that request
 * to be signed.
 */
package io.fenbelor.sdk.network

import android.content.Context
import io.fenbelor.sdk.utils.HmacSignatureGenerator
import io.fenbelor.sdk.utils.PreferenceManager
import io.fenbelor.sdk.utils.SecureKeyManager
import okhttp3.OkHttpClient
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit service for the stored base URL. Once [setSDKSignature] has run, every
 * request carries its key id, timestamp and HMAC signature.
 */
internal class ApiClient(private val context: Context) {
    companion object {
        // ApiExecutor builds a client per call; deriving each from this one shares its
        // connection pool and threads instead of starting new ones every time.
        private val baseClient = OkHttpClient()
    }

    private var signatureGenerator: HmacSignatureGenerator? = null

    fun setSDKSignature(keyId: String, secretKey: String) {
        // If no key can be rebuilt, this returns early and leaves any earlier generator in place.
        val key = SecureKeyManager.reconstructSigningKey(context, context.packageName, secretKey) ?: return
        signatureGenerator = HmacSignatureGenerator(key, keyId)
    }

    fun getApiService(): ApiService {
        val client = baseClient.newBuilder()
            .addInterceptor { chain ->
                val request = chain.request()
                // With no generator, the request goes on untouched and carries none of the three
                // headers.
                val generator = signatureGenerator ?: return@addInterceptor chain.proceed(request)
                // The body is written into a fresh Buffer and read as UTF-8, so the text that gets
                // signed is the serialized body. A request without a body signs null.
                val body = request.body?.let { Buffer().also(it::writeTo).readUtf8() }
                val signed = generator.signRequest(body)
                chain.proceed(
                    request.newBuilder()
                        .header("X-Key-Id", signed.keyId)
                        .header("X-Timestamp", signed.timestamp.toString())
                        .header("X-Signature", signed.signature)
                        .build()
                )
            }
            .build()
        // The base URL is read from preferences each time a service is built, so a new URL from a
        // later initialize applies to the next service. Retrofit rejects a base URL that does not
        // end in a slash.
        return Retrofit.Builder()
            .baseUrl(PreferenceManager(context).getString("fenbelor_base_url"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
