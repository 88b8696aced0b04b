package com.melrazo.app.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.ui.theme.LocalVaultPalette

/* ── Video call layout ────────────────────────────────────────────────────── */

@Composable
private fun VideoCallLayout(
    store: ChatStore,
    durationSecs: Long?,
    participants: Int,
    onAddPeople: () -> Unit,
) {
    val p = LocalVaultPalette.current
    // Without a peer handle this falls back to a dash, so a one-to-one title with no display name
    // reads "@—".
    val peerHandle = CallManager.peerHandle ?: "—"

    // Box stacks children in declaration order, so the video layer is drawn first and the self
    // view and both control bands overlay it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Full-bleed remote video
        if (CallManager.isGroupCall) {
            GroupVideoGrid(store = store)
        } else {
            OneToOneVideo()
        }

        // Self view picture-in-picture
        if (!CallManager.isGroupCall) {
            // The self view is placed only in one-to-one calls and is lifted 140dp from the bottom
            // edge.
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
                // A blank callTitle is treated like a missing one, so an empty or whitespace-only
                // title still shows "Group call".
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
            // A null duration shows "ON CALL" in place of a running timer.
            val timerLabel = durationSecs?.let { formatDur(it) } ?: "ON CALL"
            Text(
                text = timerLabel,
                color = p.gold,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            // Reconnecting takes precedence over waiting. When both flags are set, only the
            // reconnect text shows, and the line is omitted once inbound media is active and no
            // reconnect is running.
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
                // The route falls back from sfuLabel, to SfuLabel.label(sfuRegion), to the raw
                // region uppercased behind a globe. If all three are null, the whole "via" line
                // and its spacer are skipped.
                Text(
                    text = "via $route",
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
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
                // The row is offered only while Connected and strictly below groupCallCap. With a
                // cap of 8, seven participants still show it and eight hide it.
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
                // This spacer belongs to the add-people row and disappears with it.
                Spacer(Modifier.height(4.dp))
            }

            ActiveControls(
                muted = CallManager.muted,
                speaker = CallManager.speaker,
            )
        }
    }
}
