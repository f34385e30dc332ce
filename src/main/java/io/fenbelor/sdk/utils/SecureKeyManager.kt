package io.fenbelor.sdk.utils

import android.content.Context
import java.io.ByteArrayOutputStream

/**
 * Obfuscates the signing key components from reverse engineering
 */
object SecureKeyManager {
    
    // Key parts - placeholder values, set the real key components here
    private val keyPart1 = byteArrayOf(0x00, 0x00, 0x00)

    private val keyPart2Indices = intArrayOf(0x00, 0x00, 0x00, 0x00, 0x00)
    
    /**
     * Reconstructs the signing key using runtime values and obfuscated components
     */
    fun reconstructSigningKey(context: Context, bundleId: String, secretKey: String): ByteArray? {
        return try {
            
            // Assemble the key from components
            val keyBuilder = ByteArrayOutputStream()
            
            // Add first obfuscated part
            val decodedPart1 = ByteArray(keyPart1.size)
            val xorKeys = byteArrayOf(0x12, 0x34, 0x45)
            for (i in keyPart1.indices) {
                // Each byte is XORed with the byte at the same index in xorKeys. xorKeys must be
                // at least as long as keyPart1, or indexing throws and the method returns null.
                decodedPart1[i] = (keyPart1[i].toInt() xor xorKeys[i].toInt()).toByte()
            }
            // The key is laid out in this order: decoded part one, then the low 8 bits of each
            // keyPart2Indices entry, then the bundleId bytes, then the secretKey bytes. Changing
            // the order changes the key.
            keyBuilder.write(decodedPart1)
            
            // Add second obfuscated part
            keyPart2Indices.forEach { keyBuilder.write(it) }
            
            // Add runtime generated parts - these change with bundle ID and secret key
            keyBuilder.write(bundleId.toByteArray())

            keyBuilder.write(secretKey.toByteArray())

            keyBuilder.toByteArray()
            
        } catch (e: Exception) {
            // Any failure while building the key yields null rather than a partial key.
            null
        }
    }
}
