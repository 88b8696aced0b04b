/*
 * Serializable chat channel record; only handle and name are required.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class Channel(
    val handle: String,
    val name: String,
    val description: String? = null,
    val icon: String? = null,
    val pinned: Boolean? = null
)
