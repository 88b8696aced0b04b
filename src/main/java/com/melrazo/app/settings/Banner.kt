package com.melrazo.app.settings

/** A transient message (success or error). */
data class Banner(val text: String, val isError: Boolean, val seq: Int)
