package com.melrazo.app.chat

import com.melrazo.app.crypto.Keys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch, decrypt, and locally cache one encrypted attachment. Returns a file
 * URI string usable as an image/video source, or null on any failure.
 * Plaintext is written to the encrypted media cache dir.
 */
suspend fun downloadAttachment(
    store: ChatStore,
    attachment: Attachment,
    encryption: AttachmentEncryption,
    cacheKey: String
): String? {
    // Any exception from the network, decryption or file writing becomes null through getOrNull.
    // The blocking download and file write run on the IO dispatcher.
    return withContext(Dispatchers.IO) { runCatching {
        val url = store.signedAttachmentUrl(attachment.path) ?: return@withContext null
        val ciphertext = java.net.URL(url).openStream().use { it.readBytes() }
        val plaintext = com.melrazo.app.crypto.Attachment.decrypt(
            ciphertext,
            Keys.b64decode(encryption.k),
            Keys.b64decode(encryption.n)
        )
        val dir = (store.encryptedMediaCacheDir ?: return@withContext null).apply { mkdirs() }
        // Keep the original extension only if it is short and alphanumeric.
        val ext = attachment.name?.substringAfterLast('.', "")?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) }
        // The 64-character hex SHA-256 name maps one cacheKey to one file, and a repeat overwrites
        // it.
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest(cacheKey.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val file = java.io.File(dir, digest + (ext?.let { ".$it" } ?: ""))
        file.writeBytes(plaintext)
        file.toURI().toString()
    }.getOrNull() }
}
