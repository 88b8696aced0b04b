/*
 * Stand-in backend endpoints for the AI tab, AI chats and credits (issue 8).
 * Registered by StubBackend.start(); see the top of StubBackend.kt for how to add them.
 */
package com.melrazo.stub.backend

fun StubBackend.aiEndpoints() {
}
