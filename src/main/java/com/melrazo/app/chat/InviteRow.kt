package com.melrazo.app.chat

import kotlinx.serialization.Serializable

/**
 * Serializable invite record. Only `id` and `code` are required; every other
 * field is optional and defaults to null.
 */
@Serializable
data class InviteRow(
    val id: String,
    val code: String,
    val note: String? = null,
    val created_at: String? = null,
    val expires_at: String? = null,
    val max_uses: Int? = null,
    val uses: Int? = null,
    val revoked: Boolean? = null,
    val used_by_handle: String? = null,
    val used_at: String? = null,
)
