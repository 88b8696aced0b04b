package com.melrazo.app.settings

/** Contact channel being verified. */
enum class VerifyChannel { Phone, Email }
