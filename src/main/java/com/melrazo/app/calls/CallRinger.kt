/*
 * Plays the call audio: a looping incoming ringtone, an outgoing ringback loop, a connecting beep
 * loop, and short connected and ended chirps. Each start method calls stop() first, so at most one
 * ringtone or loop runs at a time. The loops poll CallManager.state and end once it changes.
 * stop() cancels the jobs and releases the shared generator. Chirps make and release their own
 * generator, so stop() does not touch them.
 */
package com.melrazo.app.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles playing various audio tones during call state transitions.
 */
object CallRinger {
    private const val TAG = "CallRinger"
    /**
     * SupervisorJob keeps one failing loop or chirp from cancelling the other coroutines in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    /**
     * These fields are set by the start methods and are cleared only by stop().
     */
    private var ringtone: Ringtone? = null
    private var ringbackJob: Job? = null
    private var connectingJob: Job? = null
    private var toneGen: ToneGenerator? = null

    fun startIncoming(ctx: Context) {
        stop()
        try {
            // When the device has no default ringtone, the method returns without playing
            // anything.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) ?: return
            ringtone = RingtoneManager.getRingtone(ctx, uri)?.also { rt ->
                rt.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // Looping can only be set from API 28. On older versions the ringtone plays once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) rt.isLooping = true
                rt.play()
            }
        } catch (e: Throwable) {
            SentryLogcatAdapter.w(TAG, "incoming ringtone failed: ${e.message}")
        }
    }

    fun startOutgoing() {
        stop()
        try {
            // The volume is on ToneGenerator's 0 to 100 scale.
            toneGen = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
            ringbackJob = scope.launch {
                // The loop ends by itself once state leaves Outgoing. Each 6 s cycle is a 2 s tone
                // followed by 4 s of silence. A generator that stop() released meanwhile fails
                // quietly instead of crashing the app.
                while (CallManager.state == CallState.Outgoing) {
                    runCatching { toneGen?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 2000) }
                    delay(6_000)
                }
            }
        } catch (e: Throwable) {
            SentryLogcatAdapter.w(TAG, "outgoing ringback failed: ${e.message}")
        }
    }

    fun startConnecting() {
        stop()
        try {
            toneGen = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
            connectingJob = scope.launch {
                // One cycle is two 90 ms beeps that start 150 ms apart, then a 750 ms wait, so a
                // cycle takes 900 ms.
                while (CallManager.state == CallState.Connecting) {
                    runCatching { toneGen?.startTone(ToneGenerator.TONE_PROP_BEEP, 90) }
                    delay(150)
                    runCatching { toneGen?.startTone(ToneGenerator.TONE_PROP_BEEP, 90) }
                    delay(750)
                }
            }
        } catch (e: Throwable) {
            SentryLogcatAdapter.w(TAG, "connecting tone failed: ${e.message}")
        }
    }

    fun stop() {
        // Errors are swallowed here so that the jobs and the generator are still cleaned up.
        try { ringtone?.stop() } catch (_: Throwable) {}
        ringtone = null
        ringbackJob?.cancel(); ringbackJob = null
        connectingJob?.cancel(); connectingJob = null
        try { toneGen?.stopTone(); toneGen?.release() } catch (_: Throwable) {}
        // Nulling the field turns a loop's toneGen?.startTone call into a no-op if the loop is
        // still running.
        toneGen = null
    }

    fun playConnected() {
        // The sequence is a beep, a 60 ms pause, then the second beep, about 240 ms in all.
        val steps = listOf(
            ToneGenerator.TONE_PROP_BEEP to 90, -1 to 60,
            ToneGenerator.TONE_PROP_BEEP2 to 90,
        )
        playShortChirp(steps)
    }

    fun playEnded() {
        // This is the connected pattern reversed, with 110 ms tones, about 280 ms in all.
        val steps = listOf(
            ToneGenerator.TONE_PROP_BEEP2 to 110, -1 to 60,
            ToneGenerator.TONE_PROP_BEEP to 110,
        )
        playShortChirp(steps)
    }

    // Negative tone entries are pauses of the given length.
    private fun playShortChirp(steps: List<Pair<Int, Int>>) {
        // The chirp runs in its own coroutine and does not wait for other chirps, so two chirps
        // started close together overlap.
        scope.launch {
            val tg = try { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60) } catch (e: Throwable) {
                SentryLogcatAdapter.w(TAG, "tone gen alloc failed: ${e.message}"); return@launch
            }
            try {
                steps.forEach { (tone, ms) ->
                    if (tone < 0) delay(ms.toLong())
                    else { tg.startTone(tone, ms); delay(ms.toLong()) }
                }
            } finally {
                // Release happens in finally, so the generator is freed even when the coroutine is
                // cancelled mid-sequence.
                try { tg.release() } catch (_: Throwable) {}
            }
        }
    }
}
