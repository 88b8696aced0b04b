package com.melrazo.app.chat

/**
 * Styles of a card's action buttons, shared by the card views of this package.
 */
internal enum class CardActionStyle {
    PRIMARY,
    SECONDARY,
    QUIET,
    DANGER,
}
