package com.melrazo.app.chat

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * CircleCaptureModel — state machine for capturing a video note: CameraX
 * front camera bound to a `PreviewView` + a `VideoCapture`/`Recorder`
 * writing an MP4 file into the cache directory.
 */
class CircleCaptureModel {
  var state: CapState by mutableStateOf(CapState.Preparing)
    private set

  var elapsed: Double by mutableDoubleStateOf(0.0)
    private set

  /** Set to (file, duration) once a recording finalizes with usable content. */
  var finished: Pair<File, Double>? by mutableStateOf(null)
    private set

  enum class CapState { Preparing, Ready, Recording, Finished, Denied, Failed }

  private var provider: ProcessCameraProvider? = null
  private var videoCapture: VideoCapture<Recorder>? = null
  private var recording: Recording? = null
  private var file: File? = null
  private var startedAt: Long = 0L
  private var cancelled = false

  /**
   * Bind the front camera to [owner] with [previewView]'s surface + a VideoCapture,
   * so recording can start immediately via [startRecording]/[stopRecording].
   */
  suspend fun prepare(ctx: Context, owner: LifecycleOwner, previewView: PreviewView) {
    // Capture is refused while vaultCallInProgress is set.
    if (vaultCallInProgress) { state = CapState.Failed; return }
    MediaRecordingConfig.refreshIfNeeded()

    val camProvider = runCatching { awaitCameraProvider(ctx) }.getOrElse { state = CapState.Failed; return }

    val recorder = Recorder.Builder()
      .setQualitySelector(QualitySelector.from(Quality.SD, FallbackStrategy.higherQualityOrLowerThan(Quality.SD)))
      .setTargetVideoEncodingBitRate(MediaRecordingConfig.circleVideoKbps * 1000)
      .build()
    val capture = VideoCapture.withOutput(recorder)
    val preview = Preview.Builder().build().apply { setSurfaceProvider(previewView.surfaceProvider) }

    // Bind preview+capture once; the binding lives until teardown.
    runCatching {
      // Drop any use cases still bound so old and new captures don't stack.
      camProvider.unbindAll()
      camProvider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, capture)
    }.onFailure { state = CapState.Failed; return }

    // Stored only after binding succeeds, so a failed prepare leaves nothing for teardown to
    // unbind.
    provider = camProvider
    videoCapture = capture
    state = CapState.Ready
  }

  fun markDenied() {
    state = CapState.Denied
  }

  @SuppressLint("MissingPermission") // RECORD_AUDIO is optional and checked below
  fun startRecording(ctx: Context) {
    // Works only after a successful prepare; calls while already recording are ignored.
    if (state != CapState.Ready) return
    if (vaultCallInProgress) return
    val capture = videoCapture ?: return
    val out = File(ctx.cacheDir, "circle-${UUID.randomUUID()}.mp4")
    val options = FileOutputOptions.Builder(out)
      .setDurationLimitMillis(MediaRecordingConfig.circleMaxSec * 1000L) // auto-stop at the cap
      .build()

    val started = try {
      val pending = capture.output.prepareRecording(ctx, options).let { p ->
        val mic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
          PackageManager.PERMISSION_GRANTED
        if (mic) p.withAudioEnabled() else p // without mic permission, record video only
      }
      pending.start(ContextCompat.getMainExecutor(ctx)) { evt ->
        when (evt) {
          is VideoRecordEvent.Status -> elapsed = evt.recordingStats.recordedDurationNanos / 1e9
          is VideoRecordEvent.Finalize -> onFinalize(evt)
          else -> Unit
        }
      }
    } catch (e: Throwable) {
      // Drop the empty target so no unused MP4 stays in the cache.
      out.delete()
      state = CapState.Failed
      return
    }
    recording = started
    file = out
    // onFinalize uses this only when the stats report no duration.
    startedAt = SystemClock.uptimeMillis()
    elapsed = 0.0
    state = CapState.Recording
  }

  fun stopRecording() {
    // Only asks the recorder to stop; the state changes later, in onFinalize.
    if (state != CapState.Recording) return
    recording?.stop()
  }

  /** Stop capture + clear camera state. A take still recording is cancelled:
   *  it is stopped and the Finalize callback deletes the aborted MP4. Otherwise
   *  any leftover file is deleted here. */
  fun teardown() {
    val inFlight = state == CapState.Recording
    if (inFlight) {
      cancelled = true
      recording?.stop()   // Finalize deletes `file` (as `cancelled`) + clears `recording`
    } else {
      // A finished take is kept, because onFinalize already set `file` to null; only a file not
      // yet handed over is deleted.
      file?.delete()
      file = null
    }
    recording = null
    runCatching { provider?.unbindAll() }
    provider = null
    videoCapture = null
  }

  private fun onFinalize(evt: VideoRecordEvent.Finalize) {
    recording = null
    val f = file ?: return
    file = null
    // Only teardown sets this flag; it holds for this take alone, so the next take is kept.
    if (cancelled) {  // cancelled mid-record — discard the aborted MP4, never report it
      cancelled = false
      f.delete()
      return
    }
    val stats = evt.recordingStats
    // Fall back to the time measured since start when the stats report no duration.
    val duration = if (stats.recordedDurationNanos > 0L) stats.recordedDurationNanos / 1e9
    else (SystemClock.uptimeMillis() - startedAt) / 1000.0
    // Files of 1000 bytes or fewer are treated as no usable content: deleted and reported as
    // Failed.
    if (f.length() > 1000) {
      state = CapState.Finished
      // A reported duration under half a second is raised to 0.5, so 0.2 s becomes 0.5.
      finished = f to duration.coerceAtLeast(0.5)
    } else {
      f.delete()
      state = CapState.Failed
    }
  }

  private suspend fun awaitCameraProvider(ctx: Context): ProcessCameraProvider =
    suspendCancellableCoroutine { cont ->
      val future = ProcessCameraProvider.getInstance(ctx)
      // A failed future resumes with its exception, which prepare catches and turns into Failed.
      future.addListener({ runCatching { cont.resume(future.get()) }.onFailure(cont::resumeWithException) },
        ContextCompat.getMainExecutor(ctx))
    }
}
