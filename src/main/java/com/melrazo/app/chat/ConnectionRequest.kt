package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionRequest(
    val id: String,
    val from_handle: String,
    val to_handle: String,
    val status: String,
    val message: String? = null,
    val created_at: String,
    val responded_at: String? = null,
    val direction: String? = null,
    val other_handle: String? = null,
    val other_first_name: String? = null,
    val other_last_name: String? = null,
) {
    /**
     * A null or unrecognised direction counts as not incoming.
     */
    val isIncoming: Boolean get() = direction == "incoming"

    /** Handle of the other party, derived from from/to based on viewer context. */
    fun otherHandle(myHandle: String): String {
        // A server-supplied other_handle wins; otherwise the case-insensitive match picks the side
        // that isn't me, and any handle not matching from_handle gets from_handle.
        return other_handle
            ?: if (from_handle.lowercase() == myHandle.lowercase()) to_handle else from_handle
    }

    /** Optional display name of the other party, if we have one. */
    val otherDisplayName: String?
        get() {
            val name = listOfNotNull(other_first_name, other_last_name)
                .joinToString(" ")
                .trim()
            // Both names null or blank give null, not an empty string.
            return name.ifEmpty { null }
        }
}
