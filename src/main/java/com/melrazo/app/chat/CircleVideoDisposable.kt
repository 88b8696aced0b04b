package com.melrazo.app.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Cleans up the player of a circle video bubble.
 * This class implements [DisposableEffectResult], which Compose uses to run cleanup
 * when the UI leaves the composition.
 *
 * It's responsible for removing the player listener and releasing the ExoPlayer instance
 * to prevent memory leaks.
 *
 * @property listenerHolder A state that holds a [Player.Listener] associated with the player.
 * @property player The [ExoPlayer] instance that needs to be managed.
 */
class CircleVideoDisposable(
    private val listenerHolder: MutableState<Player.Listener?>,
    private val player: ExoPlayer?
) : DisposableEffectResult {

    /**
     * This method is called when the composable is disposed.
     * It safely removes the listener from the player if one is accessible and then
     * releases all resources held by the player.
     */
    override fun dispose() {
        // The listener is read once so that the instance removed is the same one checked for null.
        val listener = listenerHolder.value
        if (listener != null) {
            // The listener is detached before release, while the player is still live.
            player?.removeListener(listener)
        }
        // Release runs even when no listener was stored. A null player skips both steps.
        player?.release()
    }
}
