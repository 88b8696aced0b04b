package com.melrazo.app.admin

/**
 * Private top-level; failed is counted separately alongside total.
 */
private data class PerHour(
    val label: String,
    val total: Int,
    val failed: Int,
)
