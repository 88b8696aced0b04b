/*
 * Renders the in-call screen in Compose from fields read off the CallManager singleton, with
 * display names looked up in ChatStore. InCallScreen chooses between an audio-only avatar card and
 * VideoCallLayout, and in both cases may add GroupCallPicker, whose selection goes to
 * CallManager.inviteParticipants. The control buttons call CallManager actions directly, but
 * turning the camera on and starting a screen share first pass through activity-result launchers
 * for the camera permission or MediaProjection consent. Video is drawn by VideoSurface, which
 * wraps a LiveKit TextureViewRenderer, attaches it to a track when created and detaches and
 * releases it on disposal; callers wrap it in key(track) so a different track gets a fresh
 * renderer. Screen lifetime follows call state: reaching Idle calls onFinish, and back during a
 * call calls onMinimize.
 */
package com.melrazo.app.calls

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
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
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.melrazo.app.R
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.ui.theme.LocalVaultPalette
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import livekit.org.webrtc.RendererCommon

/**
 * Recomputes everything from CallManager and the store on each composition. The screen never
 * closes itself directly: onFinish runs only from the Idle effect, and onMinimize only from the
 * back handler, so the host decides what leaving means.
 */
@Composable
fun InCallScreen(
    chat: ChatStore,
    onMinimize: () -> Unit = {},
    onFinish: () -> Unit = {},
) {
    val store = chat
    val palette = LocalVaultPalette.current
    val context = LocalContext.current
    val state = CallManager.state
    val direction = CallManager.direction
    // With no peer handle the placeholder "—" is still passed to displayName, so a missing peer
    // normally renders as "@—". For a peer "ana" with no stored name, handleName is "@ana".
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
        // Entries are lowercased. Members in any state other than invited or joined are not
        // counted.
        CallManager.groupMembers
            .filter { it.state == "invited" || it.state == "joined" }
            .map { it.handle.lowercase() }
            .toSet()
    } else {
        // setOfNotNull drops a null peer, so with no peer the set holds only this user's own
        // handle.
        setOfNotNull(CallManager.peerHandle?.lowercase(), store.myHandle.lowercase())
    }
    // For a 1:1 call the count is fixed at 2 even when peerHandle is null. For a group with three
    // joined members, one invited and one in another state, the count is 4. Because this is a set,
    // two roster entries whose handles differ only in case count once.
    val memberCount = if (CallManager.isGroupCall) existingSet.size else 2

    // Close the screen as soon as the call session goes Idle.
    LaunchedEffect(state) { if (state == CallState.Idle) onFinish() }
    // Back leaves the call screen while the call goes on.
    BackHandler(enabled = state != CallState.Idle) { onMinimize() }
    // Load what the picker needs only when it opens; each refresh may fail on its own.
    LaunchedEffect(showInvitePicker) {
        // Because the effect is keyed on the flag, closing the picker cancels this coroutine at
        // its next suspension point. Reopening the picker starts the refreshes again.
        if (showInvitePicker) {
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
    // This flag is remembered only while the screen stays in composition, so the automatic prompt
    // appears at most once per visit. A denial is not asked again on later key changes; the camera
    // button has its own launcher for that.
    var promptedVideoPerm by remember { mutableStateOf(false) }
    // Reruns whenever camOff or state changes. The prompt is skipped if a local track already
    // exists or the permission is already held.
    LaunchedEffect(CallManager.camOff, state) {
        if (!promptedVideoPerm &&
            !CallManager.camOff &&
            CallManager.localVideoTrack == null &&
            !CallManager.hasCameraPermission()
        ) {
            // The flag is set before launching so that a key change arriving while the system
            // dialog is still open cannot launch a second request.
            promptedVideoPerm = true
            videoPermLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Elapsed clock while Connected: the current time ticks once a second and the
    // elapsed seconds are measured from when the call became Connected.
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }
    // The loop checks the state captured when the effect started and does not observe later
    // changes itself. It stops because a state change cancels this effect and restarts it with the
    // new value.
    LaunchedEffect(state) {
        while (state == CallState.Connected) {
            // nowMs starts at the time the screen was first composed, so the first tick lands one
            // second after Connected is reached.
            delay(1000L)
            nowMs = System.currentTimeMillis()
        }
    }
    // The timer is measured against the manager's start time rather than against local ticks.
    // Ticks only trigger recomposition and do not accumulate into the count.
    val startedAt = CallManager.startedAtMs
    // Example: startedAt 10_000 and nowMs 75_500 give 65 seconds, shown as "1:05". If the call
    // connects after nowMs was last set, the difference is briefly negative and is clamped to 0
    // until the next tick.
    val elapsed: Long? = if (startedAt != null && state == CallState.Connected) {
        ((nowMs - startedAt) / 1000L).coerceAtLeast(0L)
    } else {
        // Outside Connected this stays null. The status label then uses its per-state text, and
        // the video layout shows "ON CALL".
        null
    }

    // Video calls use a full-screen layout with overlaid controls instead of the
    // audio-only avatar card; the invite picker below is shared by both.
    if (CallManager.videoMode && state != CallState.Incoming) {
        // The member count is passed in so the video layout applies the same add-people cap as the
        // audio layout.
        VideoCallLayout(store, elapsed, memberCount) { showInvitePicker = true }
    } else {
    // SpaceBetween pins the identity column to the top and the controls to the bottom, whatever
    // the height of each.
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
            // A Connected call with no start time yet shows "ON CALL" instead of a clock.
            CallState.Connected -> elapsed?.let { formatDur(it) } ?: "ON CALL"
            CallState.Ended -> "CALL ENDED"
            // Idle renders nothing here because the Idle effect is already closing the screen.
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
            ?: SfuLabel.label(CallManager.sfuRegion)
            ?: CallManager.sfuRegion?.let { "🌐 ${it.uppercase()}" }
        // Example: with no label and no friendly name for a region "fra", the text reads "via 🌐
        // FRA". With no region at all, the line is omitted.
        if (sfuDisplay != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                "via $sfuDisplay",
                color = palette.dimText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // The hint text comes from the manager as-is and is shown only when it is non-null.
        CallManager.cameraHint?.let {
            Spacer(Modifier.height(6.dp))
            Text(
                it,
                color = palette.dimText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // The large fixed gap separates the status lines from the avatar.
        Spacer(Modifier.height(36.dp))
        // Avatar circle with the peer's initial.
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(palette.gold.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // Takes the first character of handleName, so an unnamed peer "@ana" shows "@". An
            // empty name falls back to "?".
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
            // A blank title is treated the same as a missing one.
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
            // Horizontal scrolling keeps a long roster on a single line instead of wrapping.
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Uses the same invited/joined filter as existingSet but without deduplication, so
                // every matching roster entry gets its own chip.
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
                            // A success-colored dot marks a joined member; invited members get a
                            // half-transparent dim dot.
                            Box(
                                modifier = Modifier
                                    .size(7.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (isJoined) palette.tokens.success
                                        else palette.dimText.copy(alpha = 0.5f),
                                    ),
                            )
                            // Same fallback as the peer name: "@" plus the raw handle when the
                            // store has no display name.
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
            // An incoming call shows only decline and accept, with no mute, camera or add-people
            // options.
            CallState.Incoming -> IncomingControls()
            // Idle shows no controls because the screen is about to close.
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
                    // The gap appears only when the chip is present, so the controls do not shift
                    // down when there is no chip.
                    Spacer(Modifier.height(8.dp))
                }
                // Example: with a cap of 8, a group at 8 members hides the entry and one at 7
                // shows it. A 1:1 call counts as 2, so the entry shows whenever the cap is above
                // 2.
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
                // muted and speaker are the values read at the top of this composition.
                ActiveControls(muted, speaker)
            }
        }
    }
    } // end else (audio-only layout)

    // Emitted after either layout, so the picker is available in both video and audio-only mode.
    if (showInvitePicker) {
        // Members already in the call are passed as existing; the room left
        // in the call caps the selection (at least one).
        val candidates = store.contactPickerContacts
        // Room left in the call. With a cap of 8 and 6 members this is 2. If the count has reached
        // the cap while the picker is open, it is raised to 1 rather than 0 or a negative number.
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
                // The picker is closed only after the invite call returns.
                showInvitePicker = false
            },
        )
    }
}

/**
 * Row of five circular buttons: mic, camera, share, end and speaker. Each calls CallManager
 * directly. camOff and screenSharing are read here from the manager rather than passed in. This
 * launcher differs from InCallScreen's: a grant toggles the camera immediately instead of being
 * reported through onCameraPermissionResult.
 */
@Composable
private fun ActiveControls(muted: Boolean, speakerOn: Boolean) {
    val palette = LocalVaultPalette.current
    val context = LocalContext.current

    // Drives the camera icon, tint, label and the click branch below.
    val camOff = CallManager.camOff
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) CallManager.toggleCamera() }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weighted spacers at both ends center the buttons as a group.
        Spacer(Modifier.weight(1f))
        ControlButton(
            icon = if (muted) R.drawable.lucide_mic_off else R.drawable.lucide_mic,
            tint = if (muted) palette.red else palette.primaryText,
            background = palette.surface,
            label = if (muted) "MUTED" else "MIC",
        ) { CallManager.toggleMute() }
        // Camera: gold background when on. When turning on, ensure camera permission.
        ControlButton(
            icon = if (camOff) R.drawable.lucide_video_off else R.drawable.lucide_video,
            tint = if (camOff) palette.primaryText else Color.Black,
            background = if (camOff) palette.surface else palette.gold,
            label = if (camOff) "CAM OFF" else "CAMERA",
        ) {
            // A camera that is on can always be turned off. The permission is checked only when
            // turning it on.
            if (!camOff) {
                CallManager.toggleCamera()
            } else if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // The permission is already held, so the camera is toggled on without prompting.
                CallManager.toggleCamera()
            } else {
                // The toggle is deferred to the launcher callback and happens only if the user
                // grants access.
                cameraLauncher.launch(Manifest.permission.CAMERA)
            }
        }
        val screenSharing = CallManager.screenSharing
        // This launcher is registered inside the Row. It stays stable across recompositions as
        // long as this call site is composed.
        val screenLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            val data = result.data
            // A cancelled consent dialog or a result with no Intent is ignored, so sharing never
            // starts without the consent data.
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                // The consent Intent from the system dialog is handed to the manager, which starts
                // the capture with it.
                CallManager.startScreenShare(data)
            }
        }
        // Screen share: starts the system MediaProjection capture.
        ControlButton(
            icon = R.drawable.lucide_monitor_up,
            tint = if (screenSharing) Color.Black else palette.primaryText,
            background = if (screenSharing) palette.gold else palette.surface,
            label = if (screenSharing) "SHARING" else "SHARE",
        ) {
            if (screenSharing) {
                CallManager.stopScreenShare()
            } else {
                // The system service lookup is cast directly to MediaProjectionManager.
                val mgr = context.getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE,
                )
                    as MediaProjectionManager
                // Sharing does not start here; it starts only from the launcher callback after the
                // user consents.
                screenLauncher.launch(mgr.createScreenCaptureIntent())
            }
        }
        // This button does not leave the screen itself. InCallScreen closes only once state reads
        // Idle.
        ControlButton(
            icon = R.drawable.lucide_phone_off,
            tint = Color.White,
            background = palette.red,
            label = "END",
        ) { CallManager.endCall() }
        // The icon and label show the current audio route, and a tap asks the manager to switch
        // it.
        ControlButton(
            icon = if (speakerOn) R.drawable.lucide_volume_2 else R.drawable.lucide_volume,
            tint = if (speakerOn) palette.gold else palette.primaryText,
            background = palette.surface,
            label = if (speakerOn) "SPEAKER" else "EARPIECE",
        ) { CallManager.toggleSpeaker() }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Decline sits at the left edge and accept at the right, pushed apart by SpaceBetween.
 */
@Composable
private fun IncomingControls() {
    val palette = LocalVaultPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ControlButton(
            icon = R.drawable.lucide_phone_off,
            tint = Color.White,
            background = palette.red,
            label = "DECLINE",
        ) { CallManager.rejectIncoming() }
        ControlButton(
            icon = R.drawable.lucide_phone,
            tint = Color.Black,
            background = palette.gold,
            label = "ACCEPT",
        ) { CallManager.acceptIncoming() }
    }
}

/**
 * A 64dp circle with the icon, plus a caption. The label doubles as the accessibility description.
 */
@Composable
private fun ControlButton(
    icon: Int,
    tint: Color,
    background: Color,
    label: String,
    onClick: () -> Unit
) {
    val p = LocalVaultPalette.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // clickable is applied after clip, so the press ripple is drawn inside the circle.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(background)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = label,
                modifier = Modifier.size(28.dp),
                tint = tint
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(text = label, color = p.dimText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The factory runs once per composition instance. Scaling is fixed at creation; only mirroring is
 * refreshed on recomposition. The disposal effect is keyed on Unit and does not restart when track
 * changes, so callers wrap this in key(track) to get a new renderer for a new track.
 */
@Composable
private fun VideoSurface(
    track: VideoTrack,
    mirror: Boolean = false,
    aspectFit: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Holds the view the factory created so that onDispose can find it later.
    val renderer = remember { mutableStateOf<TextureViewRenderer?>(null) }
    AndroidView(
        factory = { ctx ->
            TextureViewRenderer(ctx).apply {
                // The manager prepares the renderer before it is attached to the track or
                // configured.
                CallManager.initVideoRenderer(this)
                // aspectFit is read only here, so changing it later has no effect on an existing
                // view.
                setScalingType(
                    if (aspectFit) RendererCommon.ScalingType.SCALE_ASPECT_FIT
                    else RendererCommon.ScalingType.SCALE_ASPECT_FILL
                )
                setMirror(mirror)
                // From here the track pushes its frames into this view.
                track.addRenderer(this)
                // Saves the view for onDispose to clean up.
                renderer.value = this
            }
        },
        modifier = modifier,
        update = {
            it.setMirror(mirror)
        }
    )
    // Detach and free the renderer when the surface leaves the composition.
    DisposableEffect(Unit) {
        // If the factory never ran, the stored renderer is null and nothing is done.
        onDispose {
            renderer.value?.let { r ->
                track.removeRenderer(r)
                // The renderer is removed from the track before release, so the track does not
                // push frames into a released renderer.
                r.release()
            }
        }
    }
}

/**
 * Example: 65 becomes "1:05" and 3725 becomes "62:05". Minutes are not folded into hours.
 */
private fun formatDur(secs: Long): String {
    val m = secs / 60
    val s = secs % 60
    return "%d:%02d".format(m, s)
}

/* ── Video call layout ────────────────────────────────────────────────────── */

@Composable
private fun VideoCallLayout(
    store: ChatStore,
    durationSecs: Long?,
    participants: Int,
    onAddPeople: () -> Unit,
) {
    // Used for every state except Incoming, so it also covers Outgoing, Connecting and Ended.
    val p = LocalVaultPalette.current
    val peerHandle = CallManager.peerHandle ?: "—"

    // Children are drawn in order: video at the back, then the self view, then two translucent
    // bars on top.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Full-bleed remote video
        if (CallManager.isGroupCall) {
            // Group calls use the grid, which includes the local camera as a tile, so no separate
            // self view is drawn for them.
            GroupVideoGrid(store = store)
        } else {
            OneToOneVideo()
        }

        // Self view picture-in-picture
        if (!CallManager.isGroupCall) {
            // Raised 140dp from the bottom so it sits clear of the bottom-aligned controls column.
            SelfPiP(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 140.dp),
            )
        }

        // Top status block
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.35f))
                .statusBarsPadding()
                .padding(vertical = 10.dp, horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val title = if (CallManager.isGroupCall) {
                // A blank title falls back to "Group call", as in the audio layout.
                CallManager.callTitle?.ifBlank { null } ?: "Group call"
            } else {
                store.displayName(peerHandle) ?: "@$peerHandle"
            }
            Text(
                text = title,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(2.dp))
            // Since this layout is also used before the call connects, the timer reads "ON CALL"
            // in Outgoing or Connecting too.
            val timerLabel = durationSecs?.let { formatDur(it) } ?: "ON CALL"
            Text(
                text = timerLabel,
                color = p.gold,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            // Unlike the audio layout, this line does not check for Connected, so it can show in
            // any state where media is reconnecting or inbound media is inactive.
            if (CallManager.mediaReconnectInProgress || !CallManager.inboundMediaActive) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = if (CallManager.mediaReconnectInProgress) {
                        "RECONNECTING MEDIA…"
                    } else {
                        "WAITING FOR INCOMING AUDIO…"
                    },
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            (CallManager.sfuLabel ?: SfuLabel.label(CallManager.sfuRegion) ?: CallManager.sfuRegion?.let { "🌐 ${it.uppercase()}" })?.let { route ->
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "via $route",
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The video chip appears only in this layout; the audio-only card never shows it.
            CallManager.videoChip?.let { chip ->
                Spacer(Modifier.height(4.dp))
                Text(
                    text = chip,
                    color = p.gold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            CallManager.securityChip?.let { chip ->
                Spacer(Modifier.height(5.dp))
                Text(
                    text = chip,
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(p.gold)
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = Color.Black,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            CallManager.cameraHint?.let { hint ->
                Spacer(Modifier.height(4.dp))
                Text(
                    text = hint,
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        // Bottom controls
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.35f))
                .navigationBarsPadding()
                .padding(vertical = 14.dp, horizontal = 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Add people while connected and below the group call cap
            if (CallManager.state == CallState.Connected &&
                participants < CallManager.groupCallCap
            ) {
                // participants is InCallScreen's member count, so this uses the same cap test as
                // the audio layout.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier
                        .clickable(onClick = onAddPeople)
                        .padding(10.dp),
                ) {
                    Icon(
                        painterResource(R.drawable.lucide_user_plus),
                        contentDescription = "Add people",
                        modifier = Modifier.size(14.dp),
                        tint = p.gold,
                    )
                    Text(
                        "ADD PEOPLE",
                        color = p.gold,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(4.dp))
            }

            // Reads mute and speaker from the manager directly instead of through parameters.
            ActiveControls(
                muted = CallManager.muted,
                speakerOn = CallManager.speaker,
            )
        }
    }
}

/**
 * Chooses one full-screen source in priority order: remote screen share, then remote camera, then
 * own camera, then a placeholder. When a map holds several tracks, firstOrNull uses that map's
 * iteration order.
 */
@Composable
private fun OneToOneVideo() {
    val palette = LocalVaultPalette.current
    // Show the screen share in the big slot when there is one,
    // otherwise the first remote camera.
    val share = CallManager.remoteShareTracks.values.firstOrNull()
    val remote = CallManager.remoteVideoTracks.values.firstOrNull()
    val localTrack = CallManager.localVideoTrack
    val big = share ?: remote
    when {
        big != null -> {
            // A share is fitted so the whole shared screen is visible, while a camera fills and
            // may be cropped. key(big) rebuilds the renderer when the chosen track changes.
            key(big) { VideoSurface(big, aspectFit = share != null, modifier = Modifier.fillMaxSize()) }
        }
        localTrack != null -> {
            // No remote video yet — show our own camera full-bleed
            // rather than a blank screen.
            key(localTrack) {
                // The preview is mirrored only while the front camera is in use.
                VideoSurface(localTrack, mirror = CallManager.frontCamera, modifier = Modifier.fillMaxSize())
            }
        }
        else -> {
            // No video at all: show a waiting placeholder.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Waiting for video…", color = palette.dimText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/** Local camera picture-in-picture with a front/back flip button. */
@Composable
private fun SelfPiP(modifier: Modifier = Modifier) {
    // With no local camera track there is nothing to show, so the self view is omitted.
    val track = CallManager.localVideoTrack ?: return
    // Only meaningful while something is subscribed to fill the big slot.
    if (CallManager.remoteVideoTracks.isEmpty() && CallManager.remoteShareTracks.isEmpty()) return
    // A fixed 104 by 148dp portrait box with rounded corners.
    Box(
        modifier = modifier
            .size(width = 104.dp, height = 148.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Keyed on the track so a new local track, for example after a camera switch, gets a fresh
        // renderer.
        key(track) { VideoSurface(track, mirror = CallManager.frontCamera, modifier = Modifier.fillMaxSize()) }
        // A 44dp touch area around an 18dp icon, so the button is easier to hit than the icon's
        // size.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .size(44.dp)
                .clickable { CallManager.flipCamera() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(R.drawable.lucide_switch_camera), contentDescription = "Flip camera",
                tint = Color.White, modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * Group-call video grid: every remote screen share and camera, keyed by
 * identity, plus the local camera in its own tile. Joined members without a
 * published camera track are collected into one full-width row.
 */
@Composable
private fun GroupVideoGrid(store: ChatStore) {
    // Tiles appear in a fixed order: screen shares, own camera, remote cameras, then the
    // audio-only row.
    val p = LocalVaultPalette.current
    val shares = CallManager.remoteShareTracks
    val cams = CallManager.remoteVideoTracks
    val localCam = CallManager.localVideoTrack
    val roster = CallManager.groupMembers

    // Only joined members count; invited members who are still ringing get no tile.
    val joinedHandles = roster.filter { it.state == "joined" }.map { it.handle }
    val videoIds = cams.keys.map { it.lowercase() }
    // Example: joined ["Ana", "bo"] with camera keys {"ana"} gives ["bo"]. A joined member who
    // shares a screen but has no camera track still lands in this list, because only cameras are
    // checked.
    val audioOnly = joinedHandles.filter { it.lowercase() !in videoIds }

    // The top and bottom padding keep the first and last tiles clear of the overlaid status and
    // control bars.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 10.dp, end = 10.dp, top = 90.dp, bottom = 170.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Screen shares span both columns.
        shares.forEach { (identity, track) ->
            item(key = "share:$identity", span = { GridItemSpan(2) }) {
                // The "share:" and "cam:" prefixes keep item keys unique when one identity has
                // both a share and a camera. A lazy grid rejects duplicate keys.
                ShareTile(track, store, identity)
            }
        }
        if (localCam != null) {
            item(key = "you") {
                // The constant "you" key keeps the local tile's state stable as remote tiles come
                // and go.
                YouTile(localCam)
            }
        }
        cams.forEach { (identity, track) ->
            item(key = "cam:$identity") {
                // Without an explicit span, each camera tile takes one of the two columns.
                CamTile(track, store, identity)
            }
        }
        if (audioOnly.isNotEmpty()) {
            item(key = "audio-only", span = { GridItemSpan(2) }) {
                // Spans both columns, so every camera-less member shares one row instead of taking
                // a tile each.
                AudioOnlyRow(audioOnly, store, p)
            }
        }
    }
}

/**
 * Declared on BoxScope so the label can align itself to the bottom-start corner of its tile. The
 * outer padding is a margin; the inner padding sits inside the dark background.
 */
@Composable
private fun BoxScope.TileLabel(label: String) {
    Text(
        label,
        modifier =
            Modifier
                .align(Alignment.BottomStart)
                .padding(6.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 7.dp, vertical = 3.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Full-width 16:9 tile, since shares span both columns. The video is fitted so nothing of the
 * shared screen is cropped.
 */
@Composable
private fun ShareTile(track: VideoTrack, store: ChatStore, identity: String) {
    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(14.dp)).background(Color.Black)) {
        key(track) { VideoSurface(track, aspectFit = true, modifier = Modifier.fillMaxSize()) }
        // Example: a stored name "Ana" gives "Ana · screen"; an unnamed identity "bo" gives "@bo ·
        // screen".
        TileLabel("${store.displayName(identity) ?: "@$identity"} \u00b7 screen")
    }
}

/**
 * Portrait 3:4 tile using the default fill scaling, so the camera image may be cropped.
 */
@Composable
private fun CamTile(track: VideoTrack, store: ChatStore, identity: String) {
    Box(Modifier.fillMaxWidth().aspectRatio(3f / 4f).clip(RoundedCornerShape(14.dp)).background(Color.Black)) {
        key(track) { VideoSurface(track, modifier = Modifier.fillMaxSize()) }
        TileLabel(store.displayName(identity) ?: "@$identity")
    }
}

/**
 * Same 3:4 shape as remote camera tiles, mirrored while the front camera is in use.
 */
@Composable
private fun YouTile(track: VideoTrack) {
    Box(Modifier.fillMaxWidth().aspectRatio(3f / 4f).clip(RoundedCornerShape(14.dp)).background(Color.Black)) {
        key(track) { VideoSurface(track, mirror = CallManager.frontCamera, modifier = Modifier.fillMaxSize()) }
        TileLabel("You")
    }
}
