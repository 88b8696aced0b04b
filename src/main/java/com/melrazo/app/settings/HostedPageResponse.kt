package com.melrazo.app.settings

import kotlinx.serialization.Serializable

/** A Stripe-hosted page to open (checkout or portal), or why there is none. */
@Serializable
data class HostedPageResponse(val url: String? = null, val error: String? = null)
