/*
 * Holds one serializable ICE server entry whose urls field may arrive as a single JSON string or
 * as an array, with getUrlsList turning either form into a plain list.
 */
package com.melrazo.app.calls

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class LiveKitIceServer(
    val urls: JsonElement,
    val username: String? = null,
    val credential: String? = null,
) {
    fun getUrlsList(): List<String> {
        // Array entries that are not primitives are dropped, and any other element type yields an
        // empty list.
        return when (urls) {
            is JsonArray -> urls.mapNotNull { (it as? JsonPrimitive)?.content }
            is JsonPrimitive -> listOf(urls.content)
            else -> emptyList()
        }
    }
}
