package com.melrazo.app.calls

import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.net.VaultSignalChannel

/**
 * Subscribe this user's invite channel on [VaultSignalChannel], handing incoming
 * invites to the handler from [inviteSignalHandler].
 */
suspend fun configureInviteSubscription(me: String) {
    // Keep the channel's bearer token in sync before subscribing.
    SupabaseAPI.currentBearerToken()?.let { VaultSignalChannel.setBearerToken(it) }
    val channel = "vault_invite_$me"
    VaultSignalChannel.subscribe(channel, inviteSignalHandler())
}
