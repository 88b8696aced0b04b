package com.melrazo.app.admin

/**
 * Labels are fixed upper-case strings, separate from the constant names.
 */
internal enum class CatFilter(val label: String) {
    All("ALL"),
    Listed("LISTED"),
    Retired("RETIRED"),
}
