// Stand-in for the LiveKit SDK's ScreenCaptureParams: the MediaProjection consent and the stop callback.
package io.livekit.android.room.track.screencapture

import android.content.Intent

class ScreenCaptureParams(val mediaProjectionPermissionResultData: Intent, val onStop: () -> Unit = {})
