/*
 * Holds one labelled integer bar value together with a kind string.
 */
package com.melrazo.app.admin

internal data class BySfuBar(
    val label: String,
    val kind: String,
    val value: Int,
)
