/*
 * Holds a serializable chat contact whose display name joins the trimmed first and last names.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class Contact(
    val handle: String,
    val status: String,
    val referral: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
) {
    /**
     * Null when both names are null or blank; for example " Ann " and null give "Ann".
     */
    val displayName: String?
        get() = listOf(first_name, last_name)
            .mapNotNull { it?.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .takeIf { it.isNotBlank() }
}
