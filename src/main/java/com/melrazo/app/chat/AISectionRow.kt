/*
 * Serializable section record: key and title are required, while blurb, sort_order and
 * show_when_empty default to null when absent.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class AISectionRow(
    val key: String,
    val title: String,
    val blurb: String? = null,
    val sort_order: Int? = null,
    val show_when_empty: Boolean? = null
)
