package com.melrazo.app.admin

/**
 * Internal to the admin screens.
 */
internal data class PerDay(
    val label: String,
    val n: Int,
)
