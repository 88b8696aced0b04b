package com.melrazo.app.admin

/**
 * Private to this file; null duration differs from a zero-second call.
 */
private data class RecentCall(
    val ts: String,
    val caller: String,
    val callee: String,
    val sfu: String,
    val mediaKey: String,
    val endReason: String,
    val durationSecs: Int?,
)
