package com.melrazo.app.chat

import android.content.Context
import android.widget.Toast
import com.melrazo.app.calls.CallManager

/** Start a group video call for [group], or toast on failure. */
suspend fun startGroupVideoCallOrToast(group: GroupSummary, ctx: Context) {
    runCatching {
        // Passing mediaKind "video" is the only difference from startGroupCallOrToast.
        CallManager.startGroupCall(
            remoteUserIds = emptyList(),
            groupId = group.id,
            groupName = group.name,
            mediaKind = "video",
        )
    }.onFailure {
        // The toast falls back to fixed text when the exception has no message.
        Toast.makeText(ctx, it.message ?: "Couldn't start group call", Toast.LENGTH_SHORT).show()
    }
}
