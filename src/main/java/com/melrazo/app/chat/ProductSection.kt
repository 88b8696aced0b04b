/*
 * Product sections with display labels; only Business and Browser are flagged comingSoon.
 */
package com.melrazo.app.chat

internal enum class ProductSection(val label: String, val comingSoon: Boolean = false) {
    Chats("Chats"),
    Channels("Channels"),
    VPN("VPN"),
    Business("Business", comingSoon = true),
    Browser("VAULT Browser", comingSoon = true),
}
