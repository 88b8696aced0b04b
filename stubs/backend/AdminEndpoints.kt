/*
 * Stand-in backend endpoints for the admin console's RPCs and tables (issue 11).
 * Registered by StubBackend.start(); see the top of StubBackend.kt for how to add them.
 */
package com.melrazo.stub.backend

fun StubBackend.adminEndpoints() {
}
