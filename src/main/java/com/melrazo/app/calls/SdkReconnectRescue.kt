/*
 * Runs CallManager's SDK reconnect rescue for cid directly in the caller's coroutine.
 */
package com.melrazo.app.calls

suspend fun sdkReconnectRescue(cid: String) {
    CallManager.rescueFromSdkReconnect(cid)
}
