/*
 * Stand-in backend endpoints for the chat RPCs, tables and functions (issue 6).
 * Registered by StubBackend.start(); see the top of StubBackend.kt for how to add them.
 */
package com.melrazo.stub.backend

fun StubBackend.chatEndpoints() {
}
