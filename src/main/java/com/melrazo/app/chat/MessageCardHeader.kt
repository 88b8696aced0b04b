/*
 * Carries an optional title and subtitle; each is null when it is left out of the serialized data.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class MessageCardHeader(
    val title: String? = null,
    val subtitle: String? = null
)
