/*
 * Records a mono AAC voice note into a fresh .m4a file in the app cache and exposes Compose state
 * for the recording phase and elapsed seconds. start configures a MediaRecorder and, once it is
 * running, launches a main-thread ticker that refreshes elapsed every 250 ms. The recorder's
 * max-duration and error callbacks, and the ticker reaching voiceMaxSec, all lead to
 * stopForReview. After a stop, finish hands the file and duration to the caller, while cancel
 * deletes it. Both reset the model to Idle so start can run again.
 */
package com.melrazo.app.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * View model for voice-note capture. Records AAC audio in an MPEG-4
 * container (`.m4a`) and tracks the elapsed duration.
 */
class VoiceRecorderModel {
    enum class RecState { Idle, Recording, Stopped, Denied }

    /**
     * Both properties are Compose state, so UI that reads state or elapsed recomposes when they
     * change, and only this model can write them.
     */
    var state: RecState by mutableStateOf(RecState.Idle)
        private set
    var elapsed: Double by mutableDoubleStateOf(0.0)
        private set

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var ticker: Job? = null
    private var startedAt: Long = 0L
    /**
     * SupervisorJob keeps a failed ticker from cancelling the whole scope, and Dispatchers.Main
     * runs the ticker's state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    suspend fun start(ctx: Context) {
        if (state == RecState.Recording) return
        if (vaultCallInProgress) return
        MediaRecordingConfig.refreshIfNeeded()
        // A random UUID in the name keeps each recording from overwriting an earlier one in
        // cacheDir.
        val out = File(ctx.cacheDir, "voice-${UUID.randomUUID()}.m4a")
        @Suppress("DEPRECATION")
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else MediaRecorder()
        // Any exception from configuration, prepare or start is captured in setupResult instead of
        // escaping. The setters follow MediaRecorder's required order: source, then format, then
        // encoder and its parameters.
        val setupResult = runCatching {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioChannels(1)
            mr.setAudioSamplingRate(24_000)
            // Config values are in kbps and seconds, so 32 kbps becomes 32000 bps and a 60 s cap
            // becomes 60000 ms.
            mr.setAudioEncodingBitRate(MediaRecordingConfig.voiceBitrateKbps * 1000)
            mr.setOutputFile(out.absolutePath)
            mr.setMaxDuration(MediaRecordingConfig.voiceMaxSec * 1000)
            mr.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopForReview()
                }
            }
            mr.setOnErrorListener { _, _, _ -> stopForReview(); Unit }
            mr.prepare()
            mr.start()
        }
        // On failure the half-built recorder is released and the unused output file removed, and
        // state is left as it was.
        if (setupResult.isFailure) {
            runCatching { mr.release() }
            out.delete()
            return
        }
        recorder = mr
        file = out
        // uptimeMillis is unaffected by wall-clock changes, so elapsed cannot jump backwards.
        startedAt = SystemClock.uptimeMillis()
        elapsed = 0.0
        state = RecState.Recording
        ticker = scope.launch {
            // The loop exits once stopForReview changes state, or is cancelled there through
            // ticker. For example, 1500 ms after start it shows elapsed 1.5.
            while (state == RecState.Recording) {
                elapsed = (SystemClock.uptimeMillis() - startedAt) / 1000.0
                if (elapsed >= MediaRecordingConfig.voiceMaxSec) stopForReview()
                delay(250)
            }
        }
    }

    /** Reflects a denied RECORD_AUDIO permission into the model. */
    fun markDenied() { state = RecState.Denied }

    fun stopForReview() {
        if (state != RecState.Recording) return
        ticker?.cancel(); ticker = null
        // The duration is recomputed at stop and clamped, so with voiceMaxSec 60 a reading of 60.3
        // s reports 60.0.
        elapsed = min((SystemClock.uptimeMillis() - startedAt) / 1000.0, MediaRecordingConfig.voiceMaxSec.toDouble())
        // stop and release are wrapped so that a recorder which has already failed or stopped does
        // not throw out of this method.
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        state = RecState.Stopped
    }

    /** Returns the recorded file and its duration in seconds, or null. */
    fun finish(): Pair<File, Double>? {
        if (state == RecState.Recording) stopForReview()
        // Duration is floored at half a second, so a 0.2 s tap still reports 0.5. file is cleared
        // before cleanup so that the returned file is not deleted.
        val f = file; val d = max(elapsed, 0.5)
        file = null
        cleanup()
        return if (f != null) f to d else null
    }

    fun cancel() {
        ticker?.cancel(); ticker = null
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        // Unlike in finish, file is still set when cleanup runs, so the recording is deleted.
        cleanup()
    }

    private fun cleanup() {
        file?.delete()
        file = null
        elapsed = 0.0
        state = RecState.Idle
    }
}
