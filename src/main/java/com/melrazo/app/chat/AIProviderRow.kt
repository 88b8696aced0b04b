package com.melrazo.app.chat

import kotlinx.serialization.Serializable

/**
 * One AI provider entry as decoded from the server. Only [handle] and
 * [display_name] are required; every other field falls back to its
 * default when absent.
 */
@Serializable
internal data class AIProviderRow(
    val handle: String,
    val display_name: String,
    val description: String? = null,
    val emoji: String? = null,
    val icon_url: String? = null,
    val sort_order: Int? = null,
    val category: String? = "chat",
    val route_kind: String? = "chat",
    val availability: String? = "active",
    val tier_required: String? = "free",
    val external_url: String? = null,
    val purposes: List<String>? = null,
    val pinned_chat_rank: Int? = null,
    val is_free: Boolean? = null,
)
