// Stand-in for the LiveKit SDK's ScreenCaptureParams: the MediaProjection consent and the stop callback.
package io.livekit.android.room.track.screencapture

import android.content.Intent

/** What a screen share needs: the user's MediaProjection consent, and what to do when capture stops. */
class ScreenCaptureParams(mediaProjectionPermissionResultData: Intent, onStop: (() -> Unit)? = null)
