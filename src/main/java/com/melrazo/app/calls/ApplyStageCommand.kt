package com.melrazo.app.calls

/**
 * Applies a call-control [cmd] for call [cid] through
 * [CallManager.applyCallControl] and returns its result.
 */
suspend fun applyStageCommand(cmd: CallControlClient.Command, cid: String): Boolean =
	CallManager.applyCallControl(cmd, cid)
