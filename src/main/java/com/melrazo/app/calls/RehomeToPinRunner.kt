/*
 * Runs CallManager.rehomeToPin for one call id, passing true.
 */
package com.melrazo.app.calls

internal class RehomeToPinRunner(private val cid: String) { suspend operator fun invoke() { CallManager.rehomeToPin(cid, true) } }
