package com.melrazo.app.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrazo.app.chat.ChatStore
import com.melrazo.app.ui.theme.LocalVaultPalette

/**
 * Group-call video grid: every remote screen share and camera, keyed by
 * identity, plus the local camera in its own tile. Joined members without a
 * published camera track are collected into one full-width row.
 */
@Composable
private fun GroupVideoGrid(store: ChatStore) {
    val p = LocalVaultPalette.current
    val shares = CallManager.remoteShareTracks
    val cams = CallManager.remoteVideoTracks
    val localCam = CallManager.localVideoTrack
    val roster = CallManager.groupMembers

    // Only members whose state is exactly "joined" count, so members in any other state never
    // appear in the audio-only row.
    val joinedHandles = roster.filter { it.state == "joined" }.map { it.handle }
    // Both sides are lowercased, so a handle matches a camera key regardless of case; a member
    // with a camera tile never also shows in the audio-only row.
    val videoIds = cams.keys.map { it.lowercase() }
    val audioOnly = joinedHandles.filter { it.lowercase() !in videoIds }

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
                ShareTile(track, store, identity)
            }
        }
        if (localCam != null) {
            item(key = "you") {
                YouTile(localCam)
            }
        }
        cams.forEach { (identity, track) ->
            item(key = "cam:$identity") {
                CamTile(track, store, identity)
            }
        }
        // The row is omitted entirely when every joined member has a camera.
        if (audioOnly.isNotEmpty()) {
            item(key = "audio-only", span = { GridItemSpan(2) }) {
                AudioOnlyTile(audioOnly, store, p)
            }
        }
    }
}

@Composable
private fun BoxScope.TileLabel(label: String) {
    // Padding before the clip is the outer margin; padding after the background is the inner
    // spacing.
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
