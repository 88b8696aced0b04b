package com.melrazo.app.chat

import android.content.Context
import android.widget.Toast
import com.melrazo.app.calls.CallManager

/** Start a group call for [group] with the default media kind, or toast on failure. */
suspend fun startGroupCallOrToast(group: GroupSummary, ctx: Context) {
    runCatching {
        // mediaKind is omitted, so CallManager's default applies. Any failure is caught and shown
        // as a toast.
        CallManager.startGroupCall(
            remoteUserIds = emptyList(),
            groupId = group.id,
            groupName = group.name,
        )
    }.onFailure {
        Toast.makeText(ctx, it.message ?: "Couldn't start group call", Toast.LENGTH_SHORT).show()
    }
}
