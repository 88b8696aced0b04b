/*
 * Draws the chat's voice and video attachment UI in Jetpack Compose: a bar that shows a voice
 * recorder's state and elapsed time, a voice bubble with play/pause and a progress bar, and a
 * round video bubble. Both bubbles turn the attachment path into a URL with
 * ChatStore.attachmentUrl inside a LaunchedEffect. They build an ExoPlayer from that URL and keep
 * their play state in remembered state keyed on the path or URL, so a different attachment starts
 * fresh. Each player listens for STATE_ENDED to rewind and pause, and is released in a
 * DisposableEffect. Neither bubble starts playback while vaultCallInProgress is true.
 */
package com.melrazo.app.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.melrazo.app.R
import com.melrazo.app.ui.theme.LocalVaultPalette
import kotlinx.coroutines.delay

/** Media bubble UI. This file holds the voice-note recording bar and the voice/circle-video
 *  bubble players, which are leaf views with local playback state. */

fun formatMmSs(t: Double): String {
    val total = maxOf(0, t.toInt()) // truncates toward zero, negatives clamp to 0
    // For 125.9 s the total is 125, which prints "2:05". Minutes never wrap into hours, so 3725 s
    // prints "62:05".
    return "%d:%02d".format(total / 60, total % 60)
}

// MARK: - REC recording bar
@Composable
fun VoiceRecordingBar(model: VoiceRecorderModel, onCancel: () -> Unit, onSend: () -> Unit) {
    val p = LocalVaultPalette.current
    // Any state other than Recording or Denied falls to the gold dot and the "Ready to send"
    // label.
    val recording = model.state == VoiceRecorderModel.RecState.Recording
    val denied = model.state == VoiceRecorderModel.RecState.Denied
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onCancel) {
            Icon(painter = painterResource(R.drawable.lucide_x), contentDescription = "Cancel recording", tint = p.dimText)
        }
        // When denied, one weighted message replaces the dot, label, timer and stop button, so the
        // send button stays pinned at the end of the row.
        if (denied) {
            Text(
                "Mic access denied — enable in Settings", modifier = Modifier.weight(1f),
                color = p.dimText, fontSize = 13.sp,
            )
        } else {
            Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(if (recording) Color.Red else p.gold))
            Spacer(Modifier.width(8.dp))
            Text(
                if (recording) "Recording" else "Ready to send",
                modifier = Modifier.weight(1f), color = p.primaryText, fontSize = 14.sp,
            )
            Text(
                formatMmSs(model.elapsed), color = p.primaryText.copy(alpha = 0.8f),
                fontSize = 14.sp, fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.width(4.dp))
            // The stop button is composed only in the Recording state. The cancel button stays
            // enabled in every state.
            if (recording) {
                IconButton(onClick = { model.stopForReview() }) {
                    VoiceRecordingStopIcon(p)
                }
            }
        }
        // Send is disabled and dimmed only when mic access is denied.
        IconButton(onClick = onSend, enabled = !denied) {
            Icon(
                painter = painterResource(R.drawable.lucide_send),
                contentDescription = "Send voice message",
                tint = if (denied) p.dimText else p.gold,
            )
        }
    }
}

// MARK: - voice-message bubble
// Media-control player for a voice attachment. Playback doesn't start while a vault call is in
// progress.
@Composable
fun VoiceMessageBubble(
    attachment: Attachment, fg: Color, textColor: Color, shape: CornerBasedShape, store: ChatStore,
) {
    val context = LocalContext.current
    // Stays null until attachmentUrl returns. The play box is not clickable before then.
    val url = remember(attachment.path) { mutableStateOf<String?>(null) }
    LaunchedEffect(attachment.path) { url.value = store.attachmentUrl(attachment.path) }

    val player = remember(attachment.path) { mutableStateOf<ExoPlayer?>(null) }
    val playing = remember(attachment.path) { mutableStateOf(false) }
    val progress = remember(attachment.path) { mutableFloatStateOf(0f) } // 0…1
    val current = remember(attachment.path) { mutableStateOf(0.0) } // seconds
    // A missing duration becomes 0.0. It feeds the idle label and serves as the ticker's fallback
    // length.
    val declaredDuration = attachment.duration ?: 0.0

    // Idle-stop: when playback ends, reset to 0 so a re-tap replays from the beginning.
    val listener = remember(attachment.path) {
        // The callback reads player.value when it fires, so it acts on whichever player is held at
        // that moment. Zeroing current makes the label show the declared duration again.
        object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    player.value?.seekTo(0)
                    player.value?.pause()
                    playing.value = false
                    progress.floatValue = 0f
                    current.value = 0.0
                }
            }
        }
    }

    // Create the player as soon as the URL is known, so it is prepared before the first tap.
    LaunchedEffect(url.value, attachment.path) {
        val u = url.value ?: return@LaunchedEffect
        // The null check stops a rerun of this effect from building a second player over one that
        // already exists. The player is prepared but not played, so the first tap only has to call
        // play.
        if (player.value == null) {
            val exo = ExoPlayer.Builder(context).build()
            exo.setMediaItem(MediaItem.fromUri(u))
            exo.addListener(listener)
            exo.prepare()
            player.value = exo
        }
    }

    // Progress ticker — poll current position while playing (~4 Hz).
    LaunchedEffect(playing.value) {
        // Changing playing.value cancels and relaunches this effect. On false, the new loop exits
        // at once, so polling runs only while playing.
        while (playing.value) {
            val exo = player.value
            if (exo != null) {
                // The player's reported duration is used once it is positive. Until then the
                // declared seconds are turned into milliseconds. For example, declared 12.5 s
                // gives 12500 ms, and a position of 5000 ms gives current 5.0 and progress 0.4. If
                // both lengths are 0, nothing is updated.
                val dur = if (exo.duration > 0) exo.duration else (declaredDuration * 1000).toLong()
                if (dur > 0) {
                    current.value = exo.currentPosition / 1000.0
                    progress.floatValue = (exo.currentPosition.toFloat() / dur.toFloat()).coerceIn(0f, 1f)
                }
            }
            delay(250)
        }
    }

    // Runs when the path changes or the bubble leaves composition. Nulling the state means a later
    // tap or URL effect builds a new player.
    DisposableEffect(attachment.path) {
        onDispose {
            player.value?.removeListener(listener)
            player.value?.release()
            player.value = null
        }
    }

    Row(
        modifier = Modifier.clip(shape).background(fg)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .widthIn(min = 200.dp, max = 240.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Play/pause
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape).background(textColor.copy(alpha = 0.15f))
                .clickable(enabled = url.value != null) {
                    // The check comes before the toggle, so during a vault call a tap neither
                    // starts nor pauses the voice note.
                    if (vaultCallInProgress) return@clickable
                    val exo = player.value
                    // A tap can arrive after the URL is set but before the creation effect has
                    // built the player. In that case the player is built here and starts playing
                    // right away.
                    if (exo == null) {
                        val u = url.value ?: return@clickable
                        val e = ExoPlayer.Builder(context).build()
                        e.setMediaItem(MediaItem.fromUri(u))
                        e.addListener(listener)
                        e.prepare()
                        e.play()
                        player.value = e
                        playing.value = true
                    } else {
                        // playing is flipped together with each player call. The ticker and icon
                        // depend on it, so the two must stay in step.
                        if (playing.value) { exo.pause(); playing.value = false } else { exo.play(); playing.value = true }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = if (playing.value) painterResource(R.drawable.lucide_circle_pause) else painterResource(R.drawable.lucide_circle_play),
                contentDescription = if (playing.value) "Pause" else "Play voice message",
                modifier = Modifier.size(22.dp), tint = textColor,
            )
        }
        Spacer(Modifier.width(10.dp))
        // Progress bar + elapsed/duration label.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Box(modifier = Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(textColor.copy(alpha = 0.25f))) {
                // The fill width is the progress fraction. For example, 0.4 fills 40% of the
                // track.
                Box(
                    modifier = Modifier.fillMaxWidth(progress.floatValue.coerceIn(0f, 1f)).height(4.dp)
                        .clip(CircleShape).background(textColor),
                )
            }
            Spacer(Modifier.height(5.dp))
            // Shows the position while playing or while paused partway through. Otherwise it shows
            // the declared length, for example "0:05" at 5.0 s.
            Text(
                if (playing.value || current.value > 0) formatMmSs(current.value) else formatMmSs(declaredDuration),
                color = textColor.copy(alpha = 0.75f), fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            )
        }
    }
}

// MARK: - circle video bubble
// Tap to play/pause the circular video message. The player is created once the URL is known;
// playback doesn't start while a vault call is in progress.
@Composable
fun CircleVideoBubble(attachment: Attachment, store: ChatStore) {
    val context = LocalContext.current
    val p = LocalVaultPalette.current
    val url = remember(attachment.path) { mutableStateOf<String?>(null) }
    LaunchedEffect(attachment.path) { url.value = store.attachmentUrl(attachment.path) }
    val playing = remember(attachment.path) { mutableStateOf(false) }

    // Idle-stop: when playback ends, seek to 0, pause and flip `playing` false.
    val u = url.value
    // Holds the listener so the dispose step can detach it from the player.
    val listenerRef = remember(attachment.path) { mutableStateOf<Player.Listener?>(null) }
    val player: ExoPlayer? = if (u != null) {
        // Keyed on the URL, so a new URL builds a new player. playWhenReady is false, so prepare
        // loads the media without starting it.
        remember(u) {
            val exo = ExoPlayer.Builder(context).build()
            exo.setMediaItem(MediaItem.fromUri(u))
            val l = object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // This listener captures its own exo directly rather than reading remembered
                    // state.
                    if (playbackState == Player.STATE_ENDED) { exo.seekTo(0); exo.pause(); playing.value = false }
                }
            }
            listenerRef.value = l
            exo.addListener(l)
            exo.playWhenReady = false
            exo.prepare()
            exo
        }
    } else null

    // Keyed on the player instance. When the instance changes or the bubble leaves composition,
    // the player captured by this effect is released.
    DisposableEffect(player) {
        onDispose {
            listenerRef.value?.let { player?.removeListener(it) }
            player?.release()
        }
    }

    Box(
        modifier = Modifier.size(200.dp).clip(CircleShape).background(Color.Black)
            .border(2.dp, p.gold.copy(alpha = 0.5f), CircleShape)
            .clickable(enabled = player != null) {
                // Pausing is still allowed during a vault call. Only starting playback is blocked
                // below.
                val exo = player ?: return@clickable
                if (playing.value) { exo.pause(); playing.value = false }
                else {
                    if (vaultCallInProgress) return@clickable
                    exo.play(); playing.value = true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // PlayerView sized to the circle; zoom resize mode, clipped by the circle.
        if (player != null) {
            // The factory builds one PlayerView with no controls. Zoom mode fills the 200 dp
            // square, and the circle clip crops it. update reattaches the current player on each
            // recomposition.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    }
                },
                modifier = Modifier.size(200.dp),
                update = { it.player = player },
            )
        }
        // The play icon and the duration badge overlay the video only while it is not playing. The
        // badge appears only when the attachment declares a duration.
        if (!playing.value) {
            Icon(
                painter = painterResource(R.drawable.lucide_play),
                contentDescription = "Play video message",
                modifier = Modifier.size(44.dp), tint = Color.White.copy(alpha = 0.9f),
            )
            attachment.duration?.let { d ->
                Text(
                    formatMmSs(d),
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp)
                        .clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
