/*
 * Serializable record that requires amount as a string; unit and note default to null when
 * omitted.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
internal data class ModelPrice(
    val amount: String,
    val unit: String? = null,
    val note: String? = null,
)
