/*
 * Immutable audit row whose fields, timestamp and both statuses included, are all plain strings.
 */
package com.melrazo.app.admin

data class ModelAuditRow(
    val ts: String,
    val actor: String,
    val provider: String,
    val modelId: String,
    val action: String,
    val prevStatus: String,
    val newStatus: String,
    val reason: String,
)
