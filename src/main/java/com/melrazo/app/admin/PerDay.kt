package com.melrazo.app.admin

/**
 * Private top-level, so only code in this file can use it.
 */
private data class PerDay(
    val label: String,
    val n: Int,
)
