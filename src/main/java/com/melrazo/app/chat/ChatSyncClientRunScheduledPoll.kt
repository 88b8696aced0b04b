package com.melrazo.app.chat

import kotlinx.coroutines.delay

/**
 * One scheduled wait → poll cycle tied to [sessionToken].
 */
suspend fun ChatSyncClient.runScheduledPoll(waitMs: Long, sessionToken: Int) {
    // Zero or negative waits poll at once without suspending.
    if (waitMs > 0) delay(waitMs)
    poll(mode == ChatSyncClient.Mode.OFF, sessionToken)
}
