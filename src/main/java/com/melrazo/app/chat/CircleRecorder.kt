/*
 * Shows a full-screen dialog that runs a CircleCaptureModel through permission check, camera
 * preparation, recording and hand-off of the result. A first-composition effect checks camera and
 * microphone permissions and either marks them granted or launches the system request; the request
 * result decides from the camera alone. Once permGranted becomes true, the model is prepared with
 * the context, lifecycle owner and the single remembered PreviewView. The UI is drawn from
 * model.state and model.elapsed. When model.finished turns non-null, the file and duration go to
 * onFinish, then onClose is called.
 */
package com.melrazo.app.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melrazo.app.R
import com.melrazo.app.chat.CircleCaptureModel.CapState
import com.melrazo.app.ui.theme.LocalVaultPalette
import java.io.File

/**
 * Full-screen round video-note recorder. Asks for camera and microphone
 * permission, shows a circular live preview and hands the finished
 * recording to [onFinish] before closing.
 */

@Composable
fun CircleRecorderSheet(
    onClose: () -> Unit,
    /** Receives the recorded file and its duration. */
    onFinish: (File, Double) -> Unit,
) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val gold = LocalVaultPalette.current.gold
    // Remembered so the same model instance receives prepare, start, stop and teardown across
    // recompositions.
    val model: CircleCaptureModel = remember { CircleCaptureModel() }
    // The one PreviewView both passed to prepare and returned by the AndroidView factory, so the
    // camera feed lands in the view actually on screen.
    val previewView = remember { PreviewView(ctx) }
    // Three states: null until the check or request has answered, then true or false.
    var permGranted by remember { mutableStateOf<Boolean?>(null) }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        // The microphone is optional: without it the note is recorded as video only.
        permGranted = result[Manifest.permission.CAMERA] == true
        // Only a denied camera reaches this; permGranted was just assigned, so it is never null
        // here.
        if (permGranted == false) model.markDenied()
    }
    // Runs once. If either permission is missing, both are requested, e.g. camera held but mic
    // missing still shows the request for both.
    LaunchedEffect(Unit) {
        val hasCam = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        val hasMic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (hasCam && hasMic) permGranted = true
        else permLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
    }
    // Keyed on permGranted, so prepare runs when it becomes true, whether from the initial check
    // or from the request result; null and false do nothing.
    LaunchedEffect(permGranted) {
        if (permGranted == true) model.prepare(ctx, owner, previewView)
    }
    // Read into a local so the effect below restarts whenever the finished value changes.
    val finished = model.finished
    LaunchedEffect(finished) {
        // The pair is destructured into file and duration; onFinish is called before onClose, and
        // a null value does nothing.
        finished?.let { (file, dur) -> onFinish(file, dur); onClose() }
    }
    // Teardown on leaving composition; the dismiss and cancel handlers also call teardown
    // themselves before onClose.
    DisposableEffect(Unit) { onDispose { model.teardown() } }

    // usePlatformDefaultWidth = false lets the black Box fill the whole screen instead of the
    // default dialog width.
    Dialog(
        onDismissRequest = { model.teardown(); onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                // The live round preview with the gold/red recording ring.
                Box(contentAlignment = Alignment.Center) {
                    // The factory runs once and hands back the remembered view rather than
                    // building a new one.
                    AndroidView(
                        factory = {
                            // FILL_CENTER fills the round clip instead of
                            // letterboxing the preview.
                            previewView.scaleType = PreviewView.ScaleType.FILL_CENTER
                            previewView
                        },
                        modifier = Modifier.size(300.dp).clip(CircleShape),
                    )
                    // Drawn over the 300dp preview at 306dp, so its 3dp border sits in the 3dp
                    // margin on each side; red while recording, gold otherwise.
                    Box(
                        modifier = Modifier
                            .size(306.dp)
                            .border(
                                width = 3.dp,
                                color = if (model.state == CapState.Recording) Color.Red else gold,
                                shape = CircleShape,
                            ),
                    )
                    // Ready and Recording show nothing over the preview; the other listed states
                    // cover it with a spinner or a message.
                    when (model.state) {
                        CapState.Preparing -> CircularProgressIndicator(color = Color.White)
                        CapState.Denied -> Text(
                            "Camera / mic access denied.\nEnable in Settings.",
                            color = Color.White,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                        CapState.Failed -> Text("Camera unavailable", color = Color.White, fontSize = 14.sp)
                        else -> {}
                    }
                }
                Text(
                    text = if (model.state == CapState.Recording)
                        "${formatMmSs(model.elapsed)} / ${formatMmSs(MediaRecordingConfig.circleMaxSec.toDouble())}"
                    else "Video message",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(48.dp),
                ) {
                    // Cancel
                    Box(
                        modifier = Modifier.size(56.dp).clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.15f))
                            .clickable { model.teardown(); onClose() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painterResource(R.drawable.lucide_x),
                            contentDescription = "Cancel",
                            tint = Color.White,
                        )
                    }
                    // Only Ready and Recording allow a tap; Preparing, Denied, Failed and any
                    // other state disable the click and dim the button to 0.4 alpha.
                    val canRecord = model.state == CapState.Ready || model.state == CapState.Recording
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(CircleShape)
                            // Record / stop control, dimmed while unavailable.
                            .background(Color.Red.copy(alpha = if (canRecord) 1f else 0.4f))
                            .clickable(enabled = canRecord) {
                                // One control toggles: a tap while recording stops, any other
                                // enabled tap starts a recording with the context.
                                if (model.state == CapState.Recording) model.stopRecording()
                                else model.startRecording(ctx)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // A rounded white square marks stop during recording, a white dot marks
                        // record otherwise.
                        if (model.state == CapState.Recording) {
                            Box(
                                modifier = Modifier
                                    .size(24.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color.White),
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .size(26.dp)
                                    .clip(CircleShape)
                                    .background(Color.White),
                            )
                        }
                    }
                }
            }
        }
    }
}
