/*
 * Leaves a group call through the vault_leave_group_call RPC, which answers with a
 * GroupCallSnapshot, then optionally tells the remaining peers on the call's signal channel. Each
 * invited or joined peer except the current user gets a member_left message carrying the driver
 * and the snapshot. If the snapshot says the call ended, push cancels go to still-invited members
 * on CallManager's scope.
 */
package com.melrazo.app.calls

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.net.VaultSignalChannel
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun endCallNotifyPeers(cid: String, notifyPeer: Boolean) {
    // A failed leave request skips all peer notifications, with a warning in the log.
    try {
        val response = SupabaseAPI.http.post(
            "${VaultConfig.supabaseURL}/rest/v1/rpc/vault_leave_group_call",
        ) {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("p_call_id", JsonPrimitive(cid))
                put("p_decline", JsonPrimitive(false))
            })
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(response)
        val snapshot = response.body<GroupCallSnapshot>()
        // The leave is sent even when notifyPeer is false; only the messages are skipped.
        if (!notifyPeer) return
        // Handles are lowercased before the self-check and distinct, so Alice and alice become one
        // target and the user's own handle is dropped in any casing.
        val targets = snapshot.members
            .filter { it.state == "invited" || it.state == "joined" }
            .map { it.handle.lowercase() }
            .filter { it != CallManager.myHandle.lowercase() }
            .distinct()
        for (peer in targets) {
            VaultSignalChannel.send(
                "vault_call_$cid",
                "member_left",
                buildJsonObject {
                    put("to", peer)
                    put("member", CallManager.myHandle)
                    // A null driver_handle is sent as an empty string.
                    put("driver", snapshot.driver_handle ?: "")
                    put("snapshot", CallManager.snapshotJson(snapshot))
                },
            )
        }
        // Cancels are launched without waiting, so this function can return before they finish.
        if (snapshot.status == "ended") {
            // Members still only invited get a best-effort push cancel.
            snapshot.members.filter { it.state == "invited" }.forEach { member ->
                CallManager.scope.launch { cancelCallForMember(member, cid) }
            }
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of being logged as a failed
        // leave.
        if (e is CancellationException) throw e
        SentryLogcatAdapter.w("EndCallNotifyPeers", "leave group call failed: ${e.message}")
    }
}
