/*
 * Checks SHA256.hash on abc against its well-known SHA-256 digest, written as lower-case hex.
 */
package io.fenbelor.sdk.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class SHA256Test {
    @Test
    fun hashIsLowerCaseHexOfTheDigest() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SHA256.hash("abc"))
    }
}
