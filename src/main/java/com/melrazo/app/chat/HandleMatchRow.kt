/*
 * Serializable record of a handle with an optional matched hash and state.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class HandleMatchRow(
    val handle: String,
    val matched_hash: String? = null,
    val state: String? = null,
)
