/*
 * Carries a group call's state and member list as one kotlinx.serialization value.
 */
package com.melrazo.app.calls

import kotlinx.serialization.Serializable

/**
 * Missing defaulted fields decode to their defaults, such as max_participants 8.
 */
@Serializable
data class GroupCallSnapshot(
    val call_id: String,
    val kind: String,
    val media_kind: String? = null,
    val group_id: String? = null,
    val title: String? = null,
    val status: String,
    val driver_handle: String? = null,
    val max_participants: Int = 8,
    val members: List<GroupCallMember> = emptyList(),
)
