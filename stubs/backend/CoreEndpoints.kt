/*
 * Stand-in backend endpoints for the endpoints of issue 4 (core): members read, client config, device keys, group members.
 * Registered by StubBackend.start(); see the top of StubBackend.kt for how to add them.
 */
package com.melrazo.stub.backend

fun StubBackend.coreEndpoints() {
}
