/*
 * Auth user carried in token grants; email is null when absent.
 */
package com.melrazo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: String,
    val email: String? = null,
)
