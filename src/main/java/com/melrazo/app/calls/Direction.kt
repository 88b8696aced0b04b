/*
 * The side that placed the call: inbound or outbound.
 */
package com.melrazo.app.calls

enum class Direction { Inbound, Outbound }
