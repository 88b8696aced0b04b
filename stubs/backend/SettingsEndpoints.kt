/*
 * Stand-in backend endpoints for settings, contacts, connections, invites, billing (issue 9; billing answers unpaid).
 * Registered by StubBackend.start(); see the top of StubBackend.kt for how to add them.
 */
package com.melrazo.stub.backend

fun StubBackend.settingsEndpoints() {
}
