/*
 * Bundles an optional header, card list and footer text; every field defaults to null.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable data class MessageCardSet(val v: Int?=null, val header: MessageCardHeader?=null, val items: List<MessageCard>?=null, val footer: String?=null)
