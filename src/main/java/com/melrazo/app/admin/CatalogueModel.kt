/*
 * Describes one catalogue row with its status, listing, pricing and ordering fields.
 */
package com.melrazo.app.admin

/** One catalog row. */
data class CatalogueModel(
    val provider: String,
    val modelId: String,
    val label: String,
    val status: String,
    val listable: Boolean,
    val watchHold: Boolean,
    val note: String?,
    val creditCost: Int?,
    val isFree: Boolean,
    val sortOrder: Int,
) {
    /**
     * Rebuilt on each access: provider "a" and modelId "b" give "a/b".
     */
    val id get() = "$provider/$modelId"
}
