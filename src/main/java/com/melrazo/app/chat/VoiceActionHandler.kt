/*
 * Wraps the voice action as a no-argument function value, so it can serve as a click callback and
 * run onVoiceAction with the captured recorder, scope, recording flag, store and chat id.
 */
package com.melrazo.app.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class VoiceActionHandler(
    val rec: VoiceRecorderModel,
    val scope: CoroutineScope,
    val recordingState: MutableState<Boolean>,
    val store: ChatStore,
    val chatId: String,
) : () -> Unit {
    override fun invoke() {
        onVoiceAction(rec, scope, recordingState, store, chatId)
    }
}
