package com.melrazo.app.chat

import android.content.Context
import android.widget.Toast

/**
 * Shows the store's last send error, if any, as a long toast and then clears it.
 */
fun showLastSendError(store: ChatStore, ctx: Context) {
    val err = store.getLastSendError() ?: return
    Toast.makeText(ctx, err, Toast.LENGTH_LONG).show()
    // Cleared after showing so the same error is not toasted again.
    store.clearLastSendError()
}
