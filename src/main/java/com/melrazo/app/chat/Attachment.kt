package com.melrazo.app.chat

import kotlinx.serialization.Serializable

/**
 * One file carried by a message: its storage path, name, size and MIME type, the key that opens it
 * when it is end-to-end encrypted, an encrypted thumbnail, and a voice or video note's length.
 */
@Serializable
data class Attachment(
    val path: String,
    val name: String? = null,
    val size: Long? = null,
    val type: String? = null,
    val e2ee: AttachmentEncryption? = null,
    val thumbE2EE: Attachment? = null,
    val duration: Double? = null,
)
