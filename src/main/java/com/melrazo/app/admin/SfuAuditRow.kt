package com.melrazo.app.admin

// One audit entry: when, who acted, which region, what action, and why.
data class SfuAuditRow(
    val ts: String,
    val actor: String,
    val region: String,
    val action: String,
    val reason: String
)
