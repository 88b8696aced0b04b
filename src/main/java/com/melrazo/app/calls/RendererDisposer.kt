/*
 * Serves as a DisposableEffect's cleanup, tearing down whatever renderer the shared state holds
 * for this track, and doing nothing if it holds null.
 */
package com.melrazo.app.calls

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

class RendererDisposer(
    private val rendererState: MutableState<TextureViewRenderer?>,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach the renderer from the track and release it, ignoring any failure.
        rendererState.value?.let { renderer ->
            runCatching { track.removeRenderer(renderer) }
            // Kept in its own runCatching so release still runs even if removeRenderer throws.
            runCatching { renderer.release() }
        }
    }
}
