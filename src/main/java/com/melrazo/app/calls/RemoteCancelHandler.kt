/*
 * Forwards a remote cancel's call id and reason to CallManager.handleRemoteCancel.
 */
package com.melrazo.app.calls

internal class RemoteCancelHandler(private val callId: String, private val reason: String) { operator fun invoke() = CallManager.handleRemoteCancel(callId, reason) }
