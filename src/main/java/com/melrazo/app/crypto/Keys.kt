package com.melrazo.app.crypto

import com.goterl.lazysodium.LazySodiumJava
import com.goterl.lazysodium.SodiumJava
import java.util.Base64

/** Device key material: libsodium (X25519 box, Ed25519 sign) and the text forms keys travel in. */
object Keys {
    val sodium: LazySodiumJava by lazy { LazySodiumJava(SodiumJava()) }

    /** One libsodium key pair, as raw bytes. */
    data class KeyPair(val publicKey: ByteArray, val secretKey: ByteArray)

    /** A device's identity: its box pair for sealing to it and its signing pair. */
    data class IdentityKeys(val boxKp: KeyPair, val signKp: KeyPair)

    /** A fresh identity: box keys 32/32 bytes, signing keys 32/64 bytes (libsodium's layout). */
    fun generate(): IdentityKeys {
        val boxPub = ByteArray(32)
        val boxSec = ByteArray(32)
        val signPub = ByteArray(32)
        val signSec = ByteArray(64)
        val made = sodium.cryptoBoxKeypair(boxPub, boxSec) && sodium.cryptoSignKeypair(signPub, signSec)
        check(made) { "key generation failed" }
        return IdentityKeys(KeyPair(boxPub, boxSec), KeyPair(signPub, signSec))
    }

    fun b64encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun b64decode(text: String): ByteArray = Base64.getDecoder().decode(text)

    /** Postgres bytea in hex text form, as PostgREST reads and writes it: \x0a1b… */
    fun encodeBytea(bytes: ByteArray): String = "\\x" + bytes.joinToString("") { "%02x".format(it) }

    /** The bytes of a \x-hex bytea value; null when it is not one. */
    fun decodeBytea(text: String): ByteArray? {
        // The prefix must be there and the digits must come in pairs.
        val hex = text.removePrefix("\\x")
            .takeIf { it.length != text.length && it.length % 2 == 0 }
            ?: return null
        // A pair that is not hex makes the whole value not one.
        return runCatching {
            ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }.getOrNull()
    }
}
