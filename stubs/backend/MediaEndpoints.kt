/*
 * Stand-in backend endpoints for chat media, message actions, conversation settings, channels (issue 7).
 * Registered by StubBackend.start(); see the top of StubBackend.kt for how to add them.
 */
package com.melrazo.stub.backend

fun StubBackend.mediaEndpoints() {
}
