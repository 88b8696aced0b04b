package com.melrazo.app.chat

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FlowRowScope.MessageCardActions(
    actions: List<MessageCardAction>,
    enabled: Boolean,
    sent: Boolean,
    pendingConfirm: MutableState<MessageCardAction?>,
    onSend: (String, Boolean) -> Unit,
) {
    actions.forEach { action ->
        CardActionButton(
            action = action,
            // Actions that lock the card stay disabled once the card has been sent.
            disabled = !enabled || (sent && action.locksCard),
            onAction = { tapped ->
                if (tapped.confirm.isNullOrEmpty()) {
                    // An action with a null or empty confirm text is dispatched on the first tap.
                    dispatchCardAction(onSend, pendingConfirm, tapped)
                } else {
                    // Otherwise the tap only stores the action as pending; nothing is sent from
                    // here.
                    pendingConfirm.value = tapped
                }
            },
        )
    }
}

/** Closes any pending confirmation and sends the action's reply, if it has one. */
internal fun dispatchCardAction(
    onSend: (String, Boolean) -> Unit,
    pendingConfirm: MutableState<MessageCardAction?>,
    action: MessageCardAction,
) {
    pendingConfirm.value = null
    val send = action.send
    if (!send.isNullOrEmpty()) onSend(send, action.locksCard)
}
