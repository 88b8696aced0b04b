package com.melrazo.app.admin

/**
 * Internal; null duration differs from a zero-second call.
 */
internal data class RecentCall(
    val ts: String,
    val caller: String,
    val callee: String,
    val sfu: String,
    val mediaKey: String,
    val endReason: String,
    val durationSecs: Int?,
)
