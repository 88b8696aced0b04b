/*
 * Holds one billing product's display text and purchase flag as a serializable record; optional
 * fields default to null, empty or false.
 */
package com.melrazo.app.settings

import kotlinx.serialization.Serializable

/**
 * Serialized keys are the property names exactly as written, and properties with defaults may be
 * absent from the input.
 */
@Serializable
data class BillingProduct(
    val id: String,
    val label: String,
    val badge: String? = null,
    val description: String = "",
    val price_display: String,
    val annual_price_display: String? = null,
    val credits_display: String,
    val purchase_enabled: Boolean = false,
    val perk_copy: String? = null,
    val tos_copy: String? = null,
)
