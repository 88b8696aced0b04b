/*
 * Bundles a catalogue entry's provider, model id and label as one value.
 */
package com.melrazo.app.admin

data class CatalogueConfirm(
    val provider: String,
    val modelId: String,
    val label: String,
)
