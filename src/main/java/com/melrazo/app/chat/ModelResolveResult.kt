package com.melrazo.app.chat

import kotlinx.serialization.Serializable

/**
 * Property name is the JSON key as written; a missing key decodes as null.
 */
@Serializable
private data class ModelResolveResult(
    val model_id: String? = null,
)
