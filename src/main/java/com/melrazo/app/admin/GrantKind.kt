/*
 * Pairs a grant kind id with its short description text.
 */
package com.melrazo.app.admin

internal data class GrantKind(val id: String, val blurb: String)
