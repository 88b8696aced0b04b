package com.melrazo.app.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.melrazo.app.ui.theme.LocalVaultPalette
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.RendererCommon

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

@Composable
private fun VideoSurface(
    track: VideoTrack,
    mirror: Boolean = false,
    aspectFit: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Holds the view built in the factory so onDispose can reach it; it stays null if the factory
    // never ran, and then disposal does nothing.
    val renderer = remember { mutableStateOf<TextureViewRenderer?>(null) }
    AndroidView(
        factory = { ctx ->
            TextureViewRenderer(ctx).apply {
                CallManager.initVideoRenderer(this)
                // Fit shows the whole frame with bars, while fill covers the view and crops.
                setScalingType(
                    if (aspectFit) RendererCommon.ScalingType.SCALE_ASPECT_FIT
                    else RendererCommon.ScalingType.SCALE_ASPECT_FILL
                )
                setMirror(mirror)
                track.addRenderer(this)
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
        onDispose {
            // The renderer is removed from the track before release so the track stops handing
            // frames to a freed renderer.
            renderer.value?.let { r ->
                track.removeRenderer(r)
                r.release()
            }
        }
    }
}

/**
 * Minutes are not wrapped into hours and seconds are zero-padded, so 125 gives "2:05" and 3725
 * gives "62:05".
 */
private fun formatDur(secs: Long): String {
    val m = secs / 60
    val s = secs % 60
    return "%d:%02d".format(m, s)
}
