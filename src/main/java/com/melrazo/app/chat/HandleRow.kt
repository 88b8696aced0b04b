/*
 * Serializable record holding only a handle, which decoding requires because it has no default.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class HandleRow(
    val handle: String,
)
