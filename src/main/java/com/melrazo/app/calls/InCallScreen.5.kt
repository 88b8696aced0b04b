package com.melrazo.app.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.ui.theme.LocalVaultPalette

@Composable
private fun OneToOneVideo() {
    val palette = LocalVaultPalette.current
    // Show the screen share in the big slot when there is one,
    // otherwise the first remote camera.
    val share = CallManager.remoteShareTracks.values.firstOrNull()
    val remote = CallManager.remoteVideoTracks.values.firstOrNull()
    val localTrack = CallManager.localVideoTrack
    // A share always takes priority over a remote camera, so isShare below is true only when the
    // share holds the slot.
    val big = share ?: remote
    when {
        big != null -> {
            // Keying on the track discards the surface's composition state whenever the shown
            // track changes, so a surface set up for one track is never reused for another.
            key(big) { VideoSurface(big, isShare = share != null, modifier = Modifier.fillMaxSize()) }
        }
        localTrack != null -> {
            // No remote video yet — show our own camera full-bleed
            // rather than a blank screen.
            key(localTrack) {
                // Mirror only while the front camera is active.
                VideoSurface(localTrack, mirrored = CallManager.frontCamera, modifier = Modifier.fillMaxSize())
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
    // Without a local camera track there is nothing to draw.
    val track = CallManager.localVideoTrack ?: return
    // Only meaningful while something is subscribed to fill the big slot.
    if (CallManager.remoteVideoTracks.isEmpty() && CallManager.remoteShareTracks.isEmpty()) return
    Box(
        modifier = modifier
            .size(width = 104.dp, height = 148.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Keyed like the big slot, so a new local track gets a fresh surface.
        key(track) { VideoSurface(track, mirrored = CallManager.frontCamera, modifier = Modifier.fillMaxSize()) }
        // Placed after the video so it draws on top; the 44dp hit area is larger than the 18dp
        // icon to keep it easy to tap.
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
