/*
 * Call phases; CallRinger's loops keep running while state is Outgoing or Connecting.
 */
package com.melrazo.app.calls

enum class CallState { Idle, Outgoing, Incoming, Connecting, Connected, Ended }
