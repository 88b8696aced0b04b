package com.melrazo.app.calls

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.ui.theme.LocalVaultPalette
import kotlinx.coroutines.delay

@Composable
fun InCallScreen(
    onClose: () -> Unit,
    store: ChatStore,
) {
    val palette = LocalVaultPalette.current
    val context = LocalContext.current
    val state = CallManager.state
    val direction = CallManager.direction
    // The dash stands in when there is no peer handle, so displayName and the avatar initial
    // always get a string.
    val peer = CallManager.peerHandle ?: "—"
    val handleName = store.displayName(peer)
        ?: "@$peer"
    val muted = CallManager.muted
    val speaker = CallManager.speaker

    // Toggles the GroupCallPicker overlay for adding people to the call.
    var showInvitePicker by remember { mutableStateOf(false) }
    // `existingSet` tracks who's already in (or being invited to) the call
    // so the picker can tell them apart. For a group call, read from
    // groupMembers; for a 1:1, the peer + self are already in.
    val existingSet: Set<String> = if (CallManager.isGroupCall) {
        // Handles are lowercased so membership checks ignore case. Members in any other state are
        // left out of both this set and memberCount.
        CallManager.groupMembers
            .filter { it.state == "invited" || it.state == "joined" }
            .map { it.handle.lowercase() }
            .toSet()
    } else {
        // setOfNotNull drops a missing peer, but a 1:1 call still counts as two members.
        setOfNotNull(CallManager.peerHandle?.lowercase(), store.myHandle.lowercase())
    }
    // A group's count is the deduplicated set size, so the same handle in two letter cases counts
    // once.
    val memberCount = if (CallManager.isGroupCall) existingSet.size else 2

    // Close the screen as soon as the call session goes Idle.
    LaunchedEffect(state) { if (state == CallState.Idle) onClose() }
    // Load what the picker needs only when it opens; each refresh may fail on its own.
    LaunchedEffect(showInvitePicker) {
        if (showInvitePicker) {
            // Each refresh is wrapped on its own so one failure neither skips the others nor
            // escapes the effect. All three run again every time the picker opens.
            runCatching { store.refreshContacts() }
            runCatching { store.refreshConversations() }
            runCatching { store.refreshPhonebookNames(context) }
        }
    }

    // Camera permission: prompt once if a camera is wanted but not granted; the
    // result is handed to the manager.
    val videoPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        CallManager.onCameraPermissionResult(granted)
    }
    var promptedVideoPerm by remember { mutableStateOf(false) }
    // Keyed on camOff and state so turning the camera back on or a state change re-checks;
    // promptedVideoPerm stops a second prompt for as long as this screen stays composed.
    LaunchedEffect(CallManager.camOff, state) {
        if (!promptedVideoPerm &&
            !CallManager.camOff &&
            CallManager.localVideoTrack == null &&
            !CallManager.hasCameraPermission()
        ) {
            promptedVideoPerm = true
            videoPermLauncher.launch("android.permission.CAMERA")
        }
    }

    // Elapsed clock while Connected: the current time ticks once a second and the
    // elapsed seconds are measured from when the call became Connected.
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }
    // The loop condition tests the state captured when the effect started, so it never turns false
    // by itself; the effect ends because a change of state cancels and restarts it.
    LaunchedEffect(state) {
        while (state == CallState.Connected) {
            delay(1000L)
            nowMs = System.currentTimeMillis()
        }
    }
    val startedAt = CallManager.startedAtMs
    // Whole seconds since Connected, for example startedAt 10_000 and nowMs 73_500 give 63. nowMs
    // is first read when the screen opens and can predate startedAt until the first tick, so
    // negatives are clamped to 0.
    val elapsed: Long? = if (startedAt != null && state == CallState.Connected) {
        ((nowMs - startedAt) / 1000L).coerceAtLeast(0L)
    } else {
        null
    }

    // Video calls use a full-screen layout with overlaid controls instead of the
    // audio-only avatar card; the invite picker below is shared by both.
    if (CallManager.videoMode) {
        // Gets the same elapsed and memberCount as the audio layout, so the timer and the cap
        // check behave the same in both.
        VideoCallLayout(store, elapsed, memberCount) { showInvitePicker = true }
    } else {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
        // Top: status pill
        val statusLabel = when (state) {
            CallState.Outgoing -> "CALLING…"
            CallState.Incoming -> if (CallManager.isVideo) "INCOMING VIDEO CALL" else "INCOMING CALL"
            CallState.Connecting -> "CONNECTING…"
            // Reads "ON CALL" until startedAtMs is set, because elapsed is null until then.
            CallState.Connected -> elapsed?.let { formatDur(it) } ?: "ON CALL"
            CallState.Ended -> "CALL ENDED"
            CallState.Idle -> ""
        }
        Text(
            statusLabel,
            color = palette.gold,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // While Connected but inbound media isn't active yet (or media is
        // reconnecting), show an explicit waiting/reconnecting line.
        if (state == CallState.Connected &&
            (CallManager.mediaReconnectInProgress || !CallManager.inboundMediaActive)
        ) {
            Spacer(Modifier.height(4.dp))
            Text(
                if (CallManager.mediaReconnectInProgress) "RECONNECTING MEDIA…" else "WAITING FOR INCOMING AUDIO…",
                color = palette.dimText,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // Forwarding server (prefer the friendly label, fall back to the region
        // code, hide if neither) + any camera hint.
        val sfuDisplay = CallManager.sfuLabel
            ?: SfuLabel.label(CallManager.sfuRegion)?.let { it }
            ?: CallManager.sfuRegion?.let { "🌐 ${it.uppercase()}" }
        if (sfuDisplay != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                "via $sfuDisplay",
                color = palette.dimText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        CallManager.cameraHint?.let {
            Spacer(Modifier.height(6.dp))
            Text(
                it,
                color = palette.dimText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.height(36.dp))
        // Avatar circle with the peer's initial.
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(palette.gold.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // If displayName returns nothing, handleName starts with "@" and that is the initial
            // shown. An empty name shows "?".
            Text(
                handleName.firstOrNull()?.toString()?.uppercase() ?: "?",
                color = palette.gold,
                fontSize = 48.sp,
                fontWeight = FontWeight.Black,
            )
        }
        Spacer(Modifier.height(16.dp))
        // A group call reads its title if set, else "Group call";
        // a 1:1 reads the peer's display name.
        val title = if (CallManager.isGroupCall) {
            // A blank title is treated as missing.
            CallManager.callTitle?.takeIf { it.isNotBlank() } ?: "Group call"
        } else {
            handleName
        }
        Text(
            title,
            color = palette.primaryText,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // For a group call, show each invited/joined member as a chip
        // so the caller can see who is still ringing vs joined.
        if (CallManager.isGroupCall) {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Uses the same invited/joined filter as existingSet; if the two differ, the chips
                // and the member count disagree.
                CallManager.groupMembers
                    .filter { it.state == "invited" || it.state == "joined" }
                    .forEach { m ->
                        val isJoined = m.state == "joined"
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(palette.primaryText.copy(alpha = 0.08f))
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(7.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (isJoined) palette.tokens.success
                                        else palette.dimText.copy(alpha = 0.5f),
                                    ),
                            )
                            val mName = store.displayName(m.handle) ?: "@${m.handle}"
                            Text(
                                mName,
                                color = if (isJoined) palette.primaryText.copy(alpha = 0.82f)
                                        else palette.dimText,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
            }
        }
        } // top column (status + identity)

        // Bottom controls: answer/decline for an incoming call, nothing when idle,
        // otherwise the active-call controls with an "add people" entry while
        // Connected and the call still has room.
        when (state) {
            CallState.Incoming -> IncomingControls()
            CallState.Idle -> Unit
            else -> Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Security chip, shown when the manager provides one.
                CallManager.securityChip?.let { chip ->
                    Text(
                        chip,
                        modifier = Modifier
                            .padding(horizontal = 20.dp, vertical = 8.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(palette.gold)
                            .padding(10.dp),
                        color = Color.Black,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // Shown only while Connected and below the cap; a 1:1 call counts as 2 against
                // groupCallCap.
                if (state == CallState.Connected && memberCount < CallManager.groupCallCap) {
                    Row(
                        modifier = Modifier
                            .clickable {
                                showInvitePicker = true
                            }
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painterResource(R.drawable.lucide_user_plus),
                            contentDescription = "Add people",
                            modifier = Modifier.size(14.dp),
                            tint = palette.gold,
                        )
                        Text(
                            "ADD PEOPLE",
                            color = palette.gold,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                }
                ActiveControls(muted, speaker)
            }
        }
    }
    } // end else (audio-only layout)

    if (showInvitePicker) {
        // Members already in the call are passed as existing; the room left
        // in the call caps the selection (at least one).
        val candidates = store.contactPickerContacts
        // Room left in the call, for example cap 8 with 5 members gives 3. At or past the cap this
        // stays 1 rather than 0 or less, so the picker's upper bound never falls below its lower
        // bound of 1.
        val incomingCap = (CallManager.groupCallCap - memberCount).coerceAtLeast(1)
        GroupCallPicker(
            "Add to call",
            candidates,
            existingSet,
            1,
            incomingCap,
            { store.displayName(it) },
            { showInvitePicker = false },
            { picked ->
                CallManager.inviteParticipants(picked)
                showInvitePicker = false
            },
        )
    }
}
