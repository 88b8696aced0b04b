/*
 * Serializable value with required text; tone and note default to null when the input omits them.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
internal data class ModelBadge(
    val text: String,
    val tone: String? = null,
    val note: String? = null,
)
