/*
 * Turns a secret word and a UUID member id into two deterministic keypairs, one X25519 and one
 * Ed25519. The member id's 16 UUID bytes are the PBKDF2 salt, and each seed comes from a
 * differently prefixed password, so the same inputs always give the same keys and the two seeds
 * differ.
 */
package com.melrazo.app.auth

import java.nio.ByteBuffer
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

object CryptoBox {
    /**
     * The iteration count is part of the derivation, so changing it changes every derived key.
     */
    private const val PBKDF2_ITERATIONS = 200_000
    private const val KEY_LEN_BYTES = 32

    data class DerivedKeypair(
        val boxPrivate: ByteArray,
        val boxPublic: ByteArray,
        val signPrivate: ByteArray,
        val signPublic: ByteArray,
    )

    /**
     * Derives deterministic X25519 + Ed25519 keypairs from secret word + member id.
     * Salt is the UUID bytes of member_id.
     */
    fun deriveKeypair(secretWord: String, memberId: String): DerivedKeypair {
        /**
         * A member id that is not a UUID throws IllegalStateException through error rather than
         * returning.
         */
        val salt = uuidToBytes(memberId) ?: error("invalid member_id (must be UUID)")

        /**
         * The distinct prefixes keep the box and sign seeds independent, even for the same word
         * and salt.
         */
        val boxSeed = pbkdf2Sha256("vault.box:$secretWord", salt, PBKDF2_ITERATIONS, KEY_LEN_BYTES)
        val signSeed = pbkdf2Sha256("vault.sign:$secretWord", salt, PBKDF2_ITERATIONS, KEY_LEN_BYTES)

        /**
         * Both key types read a 32-byte seed starting at offset 0, which matches KEY_LEN_BYTES.
         */
        val boxPriv = X25519PrivateKeyParameters(boxSeed, 0)
        val boxPub = boxPriv.generatePublicKey().encoded
        val signPriv = Ed25519PrivateKeyParameters(signSeed, 0)
        val signPub = signPriv.generatePublicKey().encoded

        return DerivedKeypair(
            boxPrivate = boxPriv.encoded,
            boxPublic = boxPub,
            signPrivate = signPriv.encoded,
            signPublic = signPub,
        )
    }

    private fun uuidToBytes(uuid: String): ByteArray? {
        return try {
            val u = UUID.fromString(uuid)
            ByteBuffer.allocate(16)
                .putLong(u.mostSignificantBits)
                .putLong(u.leastSignificantBits)
                .array()
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun pbkdf2Sha256(password: String, salt: ByteArray, iterations: Int, keyLenBytes: Int): ByteArray {
        // PBEKeySpec takes the key length in bits, so 32 bytes becomes 256.
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, keyLenBytes * 8)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return factory.generateSecret(spec).encoded
    }
}
