/*
 * Holds one model entry for kotlinx serialization; only model_id is required, and each other
 * property takes its default when its key is absent.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class ListableModel(
    val model_id: String,
    val model_label: String? = null,
    val credit_cost: Int = 0,
    val is_default: Boolean? = null,
    val is_free: Boolean? = null,
    val sort_order: Int? = null,
    /** Free-form capability flags. */
    val capabilities: JsonObject? = null,
    val badge: ModelBadge? = null,
    val price: ModelPrice? = null,
    val tier_label: String? = null,
)
