package com.melrazo.app.chat

import kotlinx.serialization.json.JsonElement

/**
 * A control description as it arrives on the wire. `opts` and `def` hold raw JSON values.
 */
data class ControlSpec(
    val w: String,
    val wire: String,
    val opts: List<JsonElement>?,
    val def: JsonElement?,
    val min: Double?,
    val max: Double?,
    val step: Double?,
    val unit: String?,
    val dec: Int?,
    val single: Boolean?,
    val locked: Boolean?,
)
