/*
 * Holds one group member's handle, role and join time, all required strings.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class GroupMember(
    val member_handle: String,
    val role: String,
    val joined_at: String,
)
