/*
 * Holds two optional strings, approve and decline; either one decodes to null when it is absent
 * from the serialized input.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class MessageCardDecision(
    val approve: String? = null,
    val decline: String? = null
)
