/*
 * Encrypts each attachment under its own AES-256-GCM key and 12-byte IV, and converts the key, IV
 * and upload details to and from a map descriptor. encrypt returns the ciphertext with the 16-byte
 * GCM tag appended, together with the raw key and IV. The caller passes these and a url to
 * serializeMeta, which base64-encodes key and IV through Keys. parseMeta turns that map back into
 * a Meta whose key and iv can go to decrypt.
 */
package com.melrazo.app.crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Per-file AES-256-GCM envelope for attachments (blobs). A fresh random
 * 32-byte key encrypts the bytes; the key and iv travel in the descriptor
 * built by [serializeMeta]. */
object Attachment {
    private const val KEY_BYTES = 32
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    /**
     * A single shared SecureRandom supplies both the key material and the IVs.
     */
    private val rng = SecureRandom()

    data class Encrypted(val ciphertext: ByteArray, val key: ByteArray, val iv: ByteArray)

    data class Meta(
        val url: String, val key: ByteArray, val iv: ByteArray,
        val mime: String?, val size: Long?, val name: String?,
    )

    fun encrypt(plainBytes: ByteArray): Encrypted {
        val kg = KeyGenerator.getInstance("AES")
        kg.init(KEY_BYTES * 8, rng)
        val key = kg.generateKey()
        // Because every file gets a new key, a random IV is never reused under the same key.
        val iv = ByteArray(IV_BYTES).also { rng.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        // doFinal returns the ciphertext followed by the 128-bit tag, so a 1000-byte input yields
        // 1016 bytes.
        val combined = cipher.doFinal(plainBytes)
        return Encrypted(combined, key.encoded, iv)
    }

    fun decrypt(ciphertext: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        // Keys and IVs of the wrong length are rejected with IllegalArgumentException before any
        // cipher setup.
        require(key.size == KEY_BYTES) { "attachment key must be 32 bytes" }
        require(iv.size == IV_BYTES) { "attachment iv must be 12 bytes" }
        val spec = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, spec, GCMParameterSpec(TAG_BITS, iv))
        // doFinal checks the tag over the whole ciphertext and throws AEADBadTagException if the
        // bytes, key or iv don't match, so altered input returns no plaintext.
        return cipher.doFinal(ciphertext)
    }

    // ── Attachment descriptor ──

    /** Map-form metadata describing an encrypted attachment. */
    fun serializeMeta(
        url: String, key: ByteArray, iv: ByteArray,
        mime: String?, size: Long?, name: String?,
    ): Map<String, Any?> = mapOf(
        "kind" to "attachment", "url" to url, "key" to Keys.b64encode(key),
        "iv" to Keys.b64encode(iv), "mime" to mime, "size" to size, "name" to name,
    )

    /** Reverse of [serializeMeta]. Returns null when the value isn't a
     * well-formed attachment descriptor. */
    fun parseMeta(obj: Map<String, Any?>?): Meta? {
        val m = obj ?: return null
        // The kind marker separates attachment descriptors from other maps. url, key and iv are
        // required, while mime, size and name fall back to null.
        if (m["kind"] != "attachment") return null
        val url = m["url"] as? String ?: return null
        val keyB64 = m["key"] as? String ?: return null
        val ivB64 = m["iv"] as? String ?: return null
        // size accepts any Number, so a value parsed as an Int or a Double still converts to Long.
        return Meta(
            url = url, key = Keys.b64decode(keyB64), iv = Keys.b64decode(ivB64),
            mime = m["mime"] as? String,
            size = (m["size"] as? Number)?.toLong(),
            name = m["name"] as? String,
        )
    }
}
