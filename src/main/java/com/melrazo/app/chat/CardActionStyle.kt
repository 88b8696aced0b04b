package com.melrazo.app.chat

/**
 * Private, so only declarations in this file can use these styles.
 */
private enum class CardActionStyle {
    PRIMARY,
    SECONDARY,
    QUIET,
    DANGER,
}
