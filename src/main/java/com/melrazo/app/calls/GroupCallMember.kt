/*
 * Serializable record of one group call member's handle and state; ring, join_seq and joined_at
 * become null when missing from decoded input.
 */
package com.melrazo.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class GroupCallMember(
    val handle: String,
    val state: String,
    val ring: Boolean? = null,
    val join_seq: Int? = null,
    val joined_at: String? = null
)
