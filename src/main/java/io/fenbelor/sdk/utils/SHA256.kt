/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns the digest as 64 lowercase hex
 * characters.
 */
package io.fenbelor.sdk.utils

import java.security.MessageDigest

/** Simple SHA256 hashing utility */
object SHA256 {
    fun hash(data: String): String {
        val bytes = data.toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.fold("") { str, byte -> str + "%02x".format(byte) }
    }
}
