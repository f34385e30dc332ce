package io.fenbelor.sdk.utils

import android.util.Base64
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Generates HMAC-SHA256 signatures for API request authentication.
 *
 * The signing string format is:
 * ```
 * timestamp\n
 * sha256(body)
 * ```
 *
 * Where:
 * - timestamp: Unix milliseconds when the request was created
 * - sha256(body): Base64-encoded SHA-256 hash of the UTF-8 request body
 *
 * For requests with no body (null payload), the body hash is an empty string.
 */
class HmacSignatureGenerator(secretKeyBytes: ByteArray, private val keyId: String) {

    companion object {
        private const val HMAC_ALGORITHM = "HmacSHA256"
        
        /**
         * Thread-local Mac instance, reused with init() for each signature.
         */
        private val macThreadLocal = object : ThreadLocal<Mac>() {
            override fun initialValue(): Mac = try {
                Mac.getInstance(HMAC_ALGORITHM)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("HMAC-SHA256 not available", e)
            }
        }
    }
    
    /**
     * SecretKeySpec copies the bytes, so this must run before the init block zeroes the caller's
     * array. An empty array throws IllegalArgumentException here.
     */
    private val secretKey = SecretKeySpec(secretKeyBytes, HMAC_ALGORITHM)

    init {
        // Clear the caller's key bytes (SecretKeySpec keeps its own copy)
        secretKeyBytes.fill(0)
    }

    /**
     * Result of signing a request.
     * 
     * @property signature Base64-encoded HMAC-SHA256 signature
     * @property timestamp Unix milliseconds when the request was signed
     * @property keyId The API key ID (public identifier)
     */
    data class SignedRequest(
        val signature: String,
        val timestamp: Long,
        val keyId: String
    )

    /**
     * Signs a request and returns the signature, timestamp, and keyId.
     * 
     * @param payload The request body string, or null when there is no body
     * @param timestamp Unix milliseconds (defaults to current time)
     * @param onCanonicalString Optional callback receiving the string that is signed
     * @return SignedRequest containing signature, timestamp, and keyId
     */
    fun signRequest(
        payload: String?,
        timestamp: Long = System.currentTimeMillis(),
        onCanonicalString: ((String) -> Unit)? = null
    ): SignedRequest {
        /**
         * Null and "" differ: an empty body still hashes to a 44-character Base64 value, while
         * null contributes nothing.
         */
        val bodyHash = if (payload != null) {
            sha256Hash(payload)
        } else {
            ""
        }
        
        val signedString = buildCanonicalString(timestamp, bodyHash)
        /**
         * The callback runs before signing, so an exception from it aborts the request with no
         * signature.
         */
        onCanonicalString?.invoke(signedString)
        val signature = generateHmac(signedString)
        
        return SignedRequest(
            signature = signature,
            timestamp = timestamp,
            keyId = keyId
        )
    }

    /**
     * Builds the canonical string to sign.
     * Format: timestamp\nsha256(body)
     * For no-body requests, body hash is empty string.
     */
    private fun buildCanonicalString(timestamp: Long, bodyHash: String): String {
        // The verifier must rebuild this byte-for-byte. For example, timestamp 1234 with no body
        // gives "1234\n".
        return buildString {
            append(timestamp)
            append("\n")
            append(bodyHash)
        }
    }

    /**
     * Generates HMAC-SHA256 signature for the given string.
     * Uses the thread-local Mac instance.
     * 
     * @param data The string to sign
     * @return Base64-encoded HMAC-SHA256 signature
     */
    private fun generateHmac(data: String): String {
        // The Mac lives in the companion, so one instance per thread is shared by every generator.
        // That is why it is re-keyed on each call.
        val mac = macThreadLocal.get()
        return try {
            // This resets any prior state and binds this generator's key, whichever instance used
            // this thread's Mac last.
            mac.init(secretKey)
            val signature = mac.doFinal(data.toByteArray(Charsets.UTF_8))
            // Base64 encode the signature
            Base64.encodeToString(signature, Base64.NO_WRAP)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("HMAC signing failed", e)
        }
    }

    /**
     * Computes SHA-256 hash of the input string and returns Base64-encoded result.
     * 
     * @param data The string to hash
     * @return Base64-encoded SHA-256 hash
     */
    private fun sha256Hash(data: String): String {
        // A fresh digest on each call keeps this method free of shared state across threads.
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(data.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps line breaks out of the hash, which would otherwise change the canonical
        // string.
        return Base64.encodeToString(hash, Base64.NO_WRAP)
    }
}
