/*
 * Serializable record of one integer, which defaults to 1, and two required strings.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

/**
 * Decoding input that lacks v yields 1, but k and n must be present.
 */
@Serializable
data class AttachmentEncryption(
    val v: Int = 1,
    val k: String,
    val n: String,
)
