package com.melrazo.app.admin

// One call edge per region, with its state and call counters.
data class SfuEdge(
    val region: String,
    val label: String,
    val armed: Boolean,
    val accepting: Boolean,
    val host: String,
    val total: Int,
    val total1h: Int,
    val mediaYes: Int,
    val failed: Int,
    val avgDuration: Int
)
