/*
 * Serializable summary of one conversation, with optional group fields and a pinned time kept as a
 * string.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class ConversationSummary(
    val id: String,
    val other: String,
    val lastMessage: Message,
    val lastFromOther: Boolean,
    val pinned: Boolean = false,
    val pinnedAt: String? = null,
    val hidden: Boolean = false,
    val groupName: String? = null,
    val groupMemberCount: Int? = null,
    val groupAvatarPath: String? = null,
) {
    /**
     * Derived from the id prefix alone, so it is true whenever the id starts with "group:", even
     * if the group fields are null.
     */
    val isGroup: Boolean get() = id.startsWith("group:")
}
