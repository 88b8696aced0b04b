/*
 * Signs the session out first, then clears the chat store through its reset call.
 */
package com.melrazo.app.settings

import com.melrazo.app.auth.AuthSession
import com.melrazo.app.chat.ChatStore

internal suspend fun signOutAndReset(
    session: AuthSession,
    chat: ChatStore
) {
    session.signOut()
    chat.reset()
}
