/*
 * Holds one member record as an immutable value whose snake_case property names serve directly as
 * serialized keys; only id and handle are required.
 */
package com.melrazo.app.admin

import kotlinx.serialization.Serializable

/**
 * Any field missing from the input decodes to its default: null, or "pending" for status.
 */
@Serializable
data class AdminMember(
    val id: String,
    val handle: String,
    val email: String? = null,
    val phone: String? = null,
    val country_code: String? = null,
    val dob: String? = null,
    val referral: String? = null,
    val role: String? = null,
    val status: String = "pending",
    val invite_code: String? = null,
    val created_at: String? = null,
    val auth_user_id: String? = null
)
