/*
 * Turns a call to adminSfuHandleEdgeInput into a (String) -> Any? value, so it can be passed
 * around as an ordinary lambda.
 */
package com.melrazo.app.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Callback taking the entered text for one edge and passing it on with the captured screen state. */
class AdminSfuEdgeInputHandler(
    val edge: SfuEdge,
    val index: Int,
    val scope: CoroutineScope,
    val errState: MutableState<*>,
    val loadingState: MutableState<*>,
    val edgesState: MutableState<*>,
    val updatedAtState: MutableState<*>,
    val inputState: MutableState<String>,
    val dialogState: MutableState<*>
) : (String) -> Any? {
    /**
     * Passes the captured fields in constructor order with the text last, and returns
     * adminSfuHandleEdgeInput's result unchanged; most states are MutableState<*>, so no value
     * type is checked here.
     */
    override fun invoke(text: String): Any? {
        return adminSfuHandleEdgeInput(
            this.edge,
            this.index,
            this.scope,
            this.errState,
            this.loadingState,
            this.edgesState,
            this.updatedAtState,
            this.inputState,
            this.dialogState,
            text,
        )
    }
}
