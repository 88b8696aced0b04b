/*
 * Defines three catalogue filter choices, each with an uppercase display label.
 */
package com.melrazo.app.admin

internal enum class CatalogueFilter(val label: String) {
    All("ALL"),
    Listed("LISTED"),
    Retired("RETIRED"),
}
