/*
 * Stand-in backend endpoints for call RPCs and the call-signalling relay (issue 10).
 * Registered by StubBackend.start(); see the top of StubBackend.kt for how to add them.
 */
package com.melrazo.stub.backend

fun StubBackend.callsEndpoints() {
}
