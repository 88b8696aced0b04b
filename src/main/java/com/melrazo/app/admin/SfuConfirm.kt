package com.melrazo.app.admin

// Pending confirmation of an action on one region.
data class SfuConfirm(val region: String, val label: String, val field: String, val next: Boolean)
