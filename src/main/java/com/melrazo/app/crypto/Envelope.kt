/*
 * Seals a UTF-8 string for one or more recipient devices and opens it again. encrypt encrypts the
 * text once under a random AES-256-GCM content key. It wraps that key for each device with a key
 * built from X25519 against one ephemeral keypair plus HKDF, signs a SHA-256 digest of the
 * canonical form, and returns Base64 of the JSON Wire. decrypt decodes the same Wire and checks
 * the sender and signature before it uses any wrap, then unwraps its content key and decrypts the
 * body. inspect and looksLikeEnvelope only decode, so they need no key.
 */
package com.melrazo.app.crypto

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// User-to-user envelope encryption (v2): AES-GCM content body plus one
// wrapped content key per recipient device key. The sender signs a canonical
// form that includes every wrap's recipient device/key id, so tampering with
// `w[].d` or `w[].k` makes signature verification fail.
object Envelope {
    /**
     * Written first into the canonical bytes and checked by decode, so an envelope with any other
     * version number is rejected before use.
     */
    private const val VERSION = 2
    /**
     * HKDF info input: changing it changes every derived wrap key, so existing envelopes would no
     * longer unwrap.
     */
    private val INFO = "vault-envelope-v2-wrap".toByteArray(Charsets.UTF_8)
    private val random = SecureRandom()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * JSON form of an envelope. The field s is blank whenever canonical runs, on both the signing
     * and verifying side, so the signature never covers itself.
     */
    @Serializable
    private data class Wire(
        val v: Int,
        val sh: String,
        val sd: String,
        val sk: String,
        val n: String,
        val b: String,
        val ep: String,
        val w: List<Wrap>,
        val s: String,
    )

    @Serializable
    private data class Wrap(
        val d: String,
        val k: String,
        val n: String,
        val c: String,
    )

    data class Header(
        val senderHandle: String,
        val senderDeviceId: String,
        val senderKeyId: String,
    )

    data class RecipientDevice(
        val deviceId: String,
        val keyId: String,
        val boxPubkey: ByteArray,
    )

    /**
     * encrypt and canonical both order wraps by device id, then key id, so the signed bytes do not
     * depend on the order of the JSON list.
     */
    private fun sorted(wraps: List<Wrap>): List<Wrap> =
        wraps.sortedWith(compareBy<Wrap> { it.d }.thenBy { it.k })

    /**
     * A 4-byte big-endian length goes before the bytes so field edges cannot shift: "ab","c"
     * encodes as 0,0,0,2,a,b,0,0,0,1,c, which differs from "a","bc".
     */
    private fun field(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    private fun text(out: DataOutputStream, value: String) {
        field(out, value.toByteArray(Charsets.UTF_8))
    }

    /**
     * Canonical v2 signed form. Covers the sender header, the body and the
     * recipient-device metadata of every wrap.
     */
    private fun canonical(wire: Wire): ByteArray {
        val baos = ByteArrayOutputStream()
        DataOutputStream(baos).use { out ->
            out.writeByte(VERSION)
            text(out, wire.sh)
            text(out, wire.sd)
            text(out, wire.sk)
            // Base64 fields are decoded first, so the signature covers raw bytes; a malformed
            // string throws here.
            field(out, Keys.b64decode(wire.n))
            field(out, Keys.b64decode(wire.b))
            field(out, Keys.b64decode(wire.ep))
            val wraps = sorted(wire.w)
            out.writeInt(wraps.size)
            for (wrap in wraps) {
                text(out, wrap.d)
                text(out, wrap.k)
                field(out, Keys.b64decode(wrap.n))
                field(out, Keys.b64decode(wrap.c))
            }
        }
        return baos.toByteArray()
    }

    /**
     * The salt is the ephemeral public key followed by the recipient public key. One expand block
     * is enough because HMAC-SHA256 already yields the 32 bytes of an AES-256 key.
     */
    private fun hkdf(salt: ByteArray, ikm: ByteArray): ByteArray {
        // HKDF-SHA256: extract with the salt, then a single expand block.
        val macA = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }
        val prk = macA.doFinal(ikm)
        return try {
            val macB = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(prk, "HmacSHA256")) }
            macB.doFinal(INFO + byteArrayOf(0x01)).copyOf(32)
        } finally {
            prk.fill(0)
        }
    }

    private fun aesEncrypt(key: ByteArray, nonce: ByteArray, plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return cipher.doFinal(plain)
    }

    private fun aesDecrypt(key: ByteArray, nonce: ByteArray, cipherText: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return cipher.doFinal(cipherText)
    }

    private fun shared(secret: ByteArray, publicKey: ByteArray): ByteArray {
        val out = ByteArray(32)
        // Throws IllegalStateException when the libsodium call reports failure.
        check(Keys.sodium.cryptoScalarMult(out, secret, publicKey)) { "X25519 failed" }
        return out
    }

    fun encrypt(
        plaintext: String,
        senderHandle: String,
        senderDeviceId: String,
        senderKeyId: String,
        senderSignSecretKey: ByteArray,
        recipientDevices: List<RecipientDevice>,
    ): String {
        require(senderSignSecretKey.size == 64)
        // Keyed by "deviceId:keyId", so duplicates collapse to the last entry. Devices whose key
        // is not 32 bytes are dropped, so the require below can fail even for a non-empty list.
        val unique = recipientDevices
            .filter { it.boxPubkey.size == 32 }
            .associateBy { "${it.deviceId}:${it.keyId}" }
        require(unique.isNotEmpty()) { "recipient device required" }

        val contentKey = ByteArray(32).also { random.nextBytes(it) }
        val n = ByteArray(12).also { random.nextBytes(it) }
        val cipherText = aesEncrypt(contentKey, n, plaintext.toByteArray(Charsets.UTF_8))

        val ephPub = ByteArray(32)
        val ephSecret = ByteArray(32)
        // One ephemeral keypair serves all wraps. Each wrap key still differs because the HKDF
        // salt includes that device's public key, and each wrap gets its own random nonce.
        check(Keys.sodium.cryptoBoxKeypair(ephPub, ephSecret)) { "ephemeral key generation failed" }
        return try {
            val wraps = unique.values.map { device ->
                val ss = shared(ephSecret, device.boxPubkey)
                val wrapKey = hkdf(ephPub + device.boxPubkey, ss)
                try {
                    val wn = ByteArray(12).also { random.nextBytes(it) }
                    Wrap(device.deviceId, device.keyId, Keys.b64encode(wn), Keys.b64encode(aesEncrypt(wrapKey, wn, contentKey)))
                } finally {
                    ss.fill(0)
                    wrapKey.fill(0)
                }
            }
            // The sender handle is lowercased, and the signature field starts blank until the
            // digest is signed.
            val wire = Wire(VERSION, senderHandle.lowercase(), senderDeviceId, senderKeyId,
                Keys.b64encode(n), Keys.b64encode(cipherText), Keys.b64encode(ephPub), sorted(wraps), "")
            val digest = MessageDigest.getInstance("SHA-256").digest(canonical(wire))
            val sig = ByteArray(64)
            check(Keys.sodium.cryptoSignDetached(sig, digest, digest.size.toLong(), senderSignSecretKey))
            Keys.b64encode(json.encodeToString(wire.copy(s = Keys.b64encode(sig))).toByteArray(Charsets.UTF_8))
        } finally {
            contentKey.fill(0)
            ephSecret.fill(0)
        }
    }

    fun inspect(envelopeB64: String): Header {
        val wire = decode(envelopeB64)
        return Header(wire.sh, wire.sd, wire.sk)
    }

    fun decrypt(
        envelopeB64: String,
        recipientDeviceId: String,
        recipientKeyId: String?,
        recipientBoxSecretKey: ByteArray,
        recipientBoxPubkey: ByteArray,
        senderSignPubkey: ByteArray,
        expectedSender: String? = null,
    ): String {
        val wire = decode(envelopeB64)
        if (expectedSender != null) {
            // The comparison ignores case because encrypt stores the handle lowercased.
            require(wire.sh.equals(expectedSender, ignoreCase = true)) { "sender mismatch" }
        }
        val sig = Keys.b64decode(wire.s)
        // Rebuilds exactly what was signed by blanking s, as encrypt did before signing.
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical(wire.copy(s = "")))
        val signatureOk = sig.size == 64 &&
            senderSignPubkey.size == 32 &&
            Keys.sodium.cryptoSignVerifyDetached(sig, digest, digest.size, senderSignPubkey)
        check(signatureOk) { "envelope signature verify failed" }

        // Only wraps that passed signature checking reach this lookup. A null recipientKeyId never
        // equals a wrap's k, so it ends in the error.
        val wrap = wire.w.firstOrNull { it.d == recipientDeviceId && it.k == recipientKeyId }
            ?: error("message encrypted for another device")
        val ephPub = Keys.b64decode(wire.ep)
        val ss = shared(recipientBoxSecretKey, ephPub)
        // The recipient public key must be the one the sender wrapped to; any other key gives a
        // different wrap key, and GCM decryption fails.
        val wrapKey = hkdf(ephPub + recipientBoxPubkey, ss)
        var contentKey: ByteArray? = null
        return try {
            // AES-GCM throws on a wrong key or altered nonce or ciphertext, so failures surface as
            // exceptions rather than garbage text.
            contentKey = aesDecrypt(wrapKey, Keys.b64decode(wrap.n), Keys.b64decode(wrap.c))
            require(contentKey.size == 32)
            String(aesDecrypt(contentKey, Keys.b64decode(wire.n), Keys.b64decode(wire.b)), Charsets.UTF_8)
        } finally {
            ss.fill(0)
            wrapKey.fill(0)
            contentKey?.fill(0)
        }
    }

    fun looksLikeEnvelope(value: String?): Boolean =
        runCatching { decode(value ?: return false).v == VERSION }.getOrDefault(false)

    private fun decode(value: String): Wire {
        val wire = json.decodeFromString<Wire>(String(Keys.b64decode(value), Charsets.UTF_8))
        require(wire.v == VERSION && wire.w.isNotEmpty()) { "unsupported envelope" }
        // Checks the nonce, ephemeral key and signature lengths early, so later steps receive
        // sizes that X25519, GCM and Ed25519 accept.
        require(Keys.b64decode(wire.n).size == 12 && Keys.b64decode(wire.ep).size == 32 && Keys.b64decode(wire.s).size == 64)
        return wire
    }
}
