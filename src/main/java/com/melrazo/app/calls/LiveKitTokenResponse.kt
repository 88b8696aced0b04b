package com.melrazo.app.calls

import kotlinx.serialization.Serializable

/** LiveKit connection details: SFU url, access token and room. */
@Serializable
data class LiveKitTokenResponse(
    val url: String,
    val token: String,
    val room: String,
    val identity: String? = null,
    // ICE (TURN) servers to use alongside the SFU; empty when none are given.
    val iceServers: List<LiveKitIceServer> = emptyList(),
    // Optional display label of the SFU region; null when not provided.
    val label: String? = null,
)
