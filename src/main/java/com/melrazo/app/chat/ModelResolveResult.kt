/*
 * Serializable result whose single field, model_id, decodes to null when that key is absent.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
internal data class ModelResolveResult(
    val model_id: String? = null,
)
