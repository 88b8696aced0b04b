package com.melrazo.app.settings

/** Steps of a verification flow. */
enum class VerifyStep { Address, Code }
