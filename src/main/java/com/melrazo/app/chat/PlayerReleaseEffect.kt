/*
 * Releases the wrapped ExoPlayer when Compose disposes the effect that returned this result.
 */
package com.melrazo.app.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerReleaseEffect(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
