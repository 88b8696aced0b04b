package com.melrazo.app.settings

/**
 * Enum with two constants, Incoming and Outgoing, and no other state.
 */
internal enum class Tab { Incoming, Outgoing }
