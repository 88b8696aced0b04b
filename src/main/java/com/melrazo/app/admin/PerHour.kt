package com.melrazo.app.admin

/**
 * Internal; failed is counted separately alongside total.
 */
internal data class PerHour(
    val label: String,
    val total: Int,
    val failed: Int,
)
