package com.melrazo.app.settings

/**
 * Only two cases exist, so a when over Tab needs no else.
 */
private enum class Tab { Incoming, Outgoing }
