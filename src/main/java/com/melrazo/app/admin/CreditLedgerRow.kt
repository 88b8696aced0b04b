package com.melrazo.app.admin

/** One credit ledger row. */
internal data class CreditLedgerRow(
    val id: String,
    val delta: Int,
    val kind: String,
    val source: String,
    val notes: String,
    val balanceAfter: Int,
    val createdAt: String,
)
