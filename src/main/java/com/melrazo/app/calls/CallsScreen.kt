/*
 * Renders the calls tab: a group call card above the call history held in a ChatStore, with a call
 * back button on each history row. CallsScreen reads store.calls and store.contacts. It builds one
 * CallRow per history entry, and CallRow uses subtitle for the status text under the name. A tap
 * on call back, or a confirm in the group picker, goes to CallManager. CallManager.state is the
 * shared gate: the group card and every call back button are enabled only while it is
 * CallState.Idle. CallManager.init runs from a LaunchedEffect once the store has a non-empty
 * handle.
 */
package com.melrazo.app.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.chat.CallHistoryEntry
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultSectionLabel
import com.melrazo.app.ui.theme.vaultCard
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

@Composable
fun CallsScreen(store: ChatStore) {
    val colors = LocalVaultPalette.current
    val scope = rememberCoroutineScope()
    // Controls whether GroupCallPicker is shown. The group card sets it to true, and dismiss or
    // either confirm sets it back to false.
    var showGroupPicker by remember { mutableStateOf(false) }

    // Initialize CallManager once identity is ready
    LaunchedEffect(store.myHandle, CallManager.state) {
        // The effect restarts whenever the handle or CallManager.state changes, so init can run
        // again each time the state returns to Idle. On those later runs init takes its
        // warmCallConfig branch once the runtime is ready. Init is launched in the screen's
        // remembered scope rather than in the effect's own coroutine, so a key change does not
        // cancel an init that is still running.
        if (store.myHandle.isNotEmpty() && CallManager.state == CallState.Idle) {
            scope.launch { CallManager.init(store) }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // ── Group call button ──────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .vaultCard(colors.tokens, true)
                .clickable(enabled = CallManager.state == CallState.Idle && store.contacts.size >= 2) {
                    showGroupPicker = true
                }
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(colors.tokens.goldPill, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painter = painterResource(R.drawable.lucide_users_round), contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.gold)
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("Group call", color = colors.primaryText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("Start an encrypted audio or video call", color = colors.dimText, fontSize = 12.sp)
            }
            Icon(painter = painterResource(R.drawable.lucide_chevron_right), contentDescription = "Start group call", modifier = Modifier.size(18.dp), tint = colors.gold)
        }

        // With no history, the empty-state text takes the remaining height. Otherwise the lazy
        // list does.
        if (store.calls.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.calls_empty_title), color = colors.gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.size(8.dp))
                    Text(stringResource(R.string.calls_empty_body), color = colors.dimText, fontSize = 13.sp)
                }
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(vertical = 4.dp)) {
                item { VaultSectionLabel(stringResource(R.string.call_tab_history)) }
                // Keying rows by id keeps each row's remembered scope tied to its entry when the
                // list changes. LazyColumn requires these ids to be unique.
                items(store.calls, key = { it.id }) { call ->
                    val rowScope = rememberCoroutineScope()
                    // A contact matches if its handle, with or without a leading "@", equals
                    // other_handle ignoring case. For example, contact "@Ana" matches other_handle
                    // "ana". With no match, name is null and CallRow shows "@" plus the raw
                    // handle.
                    val name = store.contacts.firstOrNull { it.handle.removePrefix("@").equals(call.other_handle, ignoreCase = true) || it.handle.equals(call.other_handle, ignoreCase = true) }?.displayName
                    CallRow(entry = call, displayName = name) {
                        // The contact is looked up again at tap time, so the current contact list
                        // is used. If the peer is no longer a contact, the tap does nothing.
                        rowScope.launch {
                            val peerHandle = call.other_handle
                            val contact = store.contacts.firstOrNull {
                                it.handle.removePrefix("@").equals(peerHandle, ignoreCase = true) || it.handle.equals(peerHandle, ignoreCase = true)
                            } ?: return@launch
                            CallManager.startCall(contact)
                        }
                    }
                }
            }
        }
    }
    // Group call picker
    if (showGroupPicker) {
        // The picker allows 2 to 7 contacts. onConfirm starts the group call with startGroupCall's
        // default media kind, and onConfirmVideo passes "video". Both close the picker after
        // starting the call.
        GroupCallPicker(
            title = "New group call",
            contacts = store.contacts,
            minimumSelection = 2,
            maximumSelection = 7,
            onDismiss = { showGroupPicker = false },
            onConfirm = { hs ->
                CallManager.startGroupCall(hs)
                showGroupPicker = false
            },
            onConfirmVideo = { hs ->
                CallManager.startGroupCall(hs, mediaKind = "video")
                showGroupPicker = false
            },
        )
    }
}

@Composable
private fun CallRow(entry: CallHistoryEntry, displayName: String?, onCallBack: () -> Unit) {
    val colors = LocalVaultPalette.current
    // An inbound call that was never accepted counts as missed
    val missed = entry.direction == "inbound" && entry.accepted_at == null
    val tint = if (missed) colors.red else colors.gold
    // Missed takes precedence over direction. Any non-missed entry whose direction is not exactly
    // "outbound" gets the incoming arrow.
    val icon = if (missed) {
        R.drawable.lucide_phone_off
    } else if (entry.direction == "outbound") {
        R.drawable.lucide_arrow_up_right
    } else {
        R.drawable.lucide_arrow_down_left
    }
    // The labels are resolved here because stringResource works only inside composition. They are
    // passed to subtitle, which is a plain function.
    val missedLabel = stringResource(R.string.call_status_missed)
    val outgoingLabel = stringResource(R.string.call_status_outgoing)
    val incomingLabel = stringResource(R.string.call_status_incoming)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(tint.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(14.dp), tint = tint)
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
            Text(displayName ?: "@${entry.other_handle}", color = colors.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.size(2.dp))
            Text(subtitle(entry, missedLabel, outgoingLabel, incomingLabel), color = colors.primaryText.copy(alpha = 0.55f), fontSize = 12.sp)
        }
        // HH:MM of the start time, in this device's time zone
        Text(runCatching { OffsetDateTime.parse(entry.started_at).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")) }.getOrDefault(entry.started_at), color = colors.dimText, fontSize = 11.sp)
        // Call back is disabled while any call is in progress, the same gate used by the group
        // call card.
        IconButton(onClick = onCallBack, enabled = CallManager.state == CallState.Idle) {
            Icon(painter = painterResource(R.drawable.lucide_phone), contentDescription = "Call back", modifier = Modifier.size(16.dp), tint = colors.gold)
        }
    }
}

/**
 * An inbound call with no accepted_at returns the missed label alone. Any other entry gets the
 * outgoing or incoming label, plus m:ss when duration_secs is positive. For example, 125 seconds
 * gives "2:05", and 3725 seconds gives "62:05" because minutes are not folded into hours. A null
 * or zero duration gives the label alone.
 */
private fun subtitle(
    call: CallHistoryEntry,
    missedLabel: String,
    outgoingLabel: String,
    incomingLabel: String,
): String {
    if (call.direction == "inbound" && call.accepted_at == null) {
        return missedLabel
    }
    val label = if (call.direction == "outbound") outgoingLabel else incomingLabel
    val durationSecs = call.duration_secs
    return if (durationSecs != null && durationSecs > 0) {
        "$label \u00b7 ${durationSecs / 60}:${(durationSecs % 60).toString().padStart(2, '0')}"
    } else {
        label
    }
}

/** Brings the call runtime up for the member [store] is signed in as, and refreshes the call config. */
internal suspend fun CallManager.init(store: ChatStore) {
    // configure runs only when appContext is available and runtimeReady has not completed. In
    // every other case, including a null context, only warmCallConfig runs.
    val ctx = appContext
    if (ctx != null && !runtimeReady.isCompleted) configure(ctx, store.myHandle) else warmCallConfig()
}
