package com.melrazo.app.calls

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.melrazo.app.R
import com.melrazo.app.ui.theme.LocalVaultPalette

/**
 * Shows the buttons for a connected call: mic, camera, screen share, end call and speaker.
 */
@Composable
private fun ActiveControls(muted: Boolean, speakerOn: Boolean) {
    val palette = LocalVaultPalette.current
    val context = LocalContext.current

    // The click handlers use the camOff and screenSharing values read at the last composition.
    val camOff = CallManager.camOff
    // Launchers must be registered during composition, not inside onClick, so this one is created
    // up front. Its callback turns the camera on only when the permission is granted.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) CallManager.toggleCamera() }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This spacer and the one at the end take equal weight, which centres the buttons with
        // 14dp between them.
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
            // Turning the camera off needs no permission. Only turning it on checks CAMERA first,
            // and it asks for the permission if it is missing.
            if (!camOff) {
                CallManager.toggleCamera()
            } else if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                CallManager.toggleCamera()
            } else {
                // If the user denies the permission, the callback does nothing and the camera
                // stays off.
                cameraLauncher.launch(Manifest.permission.CAMERA)
            }
        }
        val screenSharing = CallManager.screenSharing
        // The callback starts sharing only on RESULT_OK with a non-null Intent. Cancelling the
        // system dialog leaves the sharing state unchanged.
        val screenLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            val data = result.data
            if (result.resultCode == Activity.RESULT_OK && data != null) {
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
                val mgr = context.getSystemService(
                    android.content.Context.MEDIA_PROJECTION_SERVICE,
                )
                    as MediaProjectionManager
                // The system consent dialog returns an Intent, which the callback above hands to
                // startScreenShare.
                screenLauncher.launch(mgr.createScreenCaptureIntent())
            }
        }
        ControlButton(
            icon = R.drawable.lucide_phone_off,
            tint = Color.White,
            background = palette.red,
            label = "END",
        ) { CallManager.endCall() }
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
 * Shows the buttons for an unanswered incoming call, with decline on the left and accept on the
 * right.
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
