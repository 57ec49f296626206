/*
 * Hashes PINs with SHA-256 over a random 16-byte salt followed by the UTF-8 PIN, and stores the
 * result as "s256:<length>:<salt hex>:<digest hex>"; verify and length parse that string, and a
 * value without the prefix is treated as the plain PIN.
 */
package com.brivono.app.data

import java.security.MessageDigest
import java.security.SecureRandom

object PinHasher {
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /**
     * A non-hex pair makes toInt throw, and the runCatching in verify turns that into false.
     */
    private fun unhex(s: String) =
        s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun digest(salt: ByteArray, pin: String): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(salt + pin.toByteArray(Charsets.UTF_8))
    }

    fun hash(pin: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return "s256:${pin.length}:${hex(salt)}:${hex(digest(salt, pin))}"
    }

    /** Supports the salted format (constant-time compare) and plaintext. */
    fun verify(entered: String, stored: String): Boolean {
        if (!stored.startsWith("s256:")) return entered == stored
        val p = stored.split(":")
        if (p.size != 4) return false
        return runCatching {
            MessageDigest.isEqual(digest(unhex(p[2]), entered), unhex(p[3]))
        }.getOrDefault(false)
    }

    fun length(stored: String): Int =
        if (stored.startsWith("s256:"))
            /**
             * Reads the length field written by hash, and falls back to 4 if that field is missing
             * or not a number.
             */
            stored.split(":").getOrNull(1)?.toIntOrNull() ?: 4
        else stored.length
}
