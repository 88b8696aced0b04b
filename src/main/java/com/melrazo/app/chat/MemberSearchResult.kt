package com.melrazo.app.chat

import kotlinx.serialization.Serializable

/**
 * A serializable search result for a member.
 */
@Serializable
data class MemberSearchResult(val handle: String, val state: String? = null)
