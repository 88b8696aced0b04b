package com.melrazo.app.chat

/**
 * What the composer's attachment pickers may offer. [docTypes] are the
 * extension literals that narrow the Documents picker; empty = no specifics.
 */
data class AttachGate(
    val gated: Boolean,
    val imageOk: Boolean = true,
    val videoOk: Boolean = true,
    val docsOk: Boolean = true,
    val docTypes: List<String> = emptyList(),
    val docMaxMb: Double? = null,
)
