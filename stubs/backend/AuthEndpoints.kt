/*
 * Stand-in backend endpoints for sign-in, sign-up, login-code edge functions and the account RPCs (issue 5).
 * Registered by StubBackend.start(); see the top of StubBackend.kt for how to add them.
 */
package com.melrazo.stub.backend

fun StubBackend.authEndpoints() {
}
