/*
 * Names the two directions a call can have: outbound and inbound.
 */
package com.melrazo.app.calls

enum class CallDirection { Outbound, Inbound }
