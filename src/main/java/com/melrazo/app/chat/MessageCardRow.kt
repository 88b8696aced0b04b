/*
 * Holds one optional label and value pair, both defaulting to null for serialization.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable data class MessageCardRow(val label: String?=null, val value: String?=null)
