package com.melrazo.app.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * A [DisposableEffectResult] for managing the lifecycle of a voice message player.
 * This class implements [DisposableEffectResult] to handle the cleanup of an [ExoPlayer] instance
 * when a voice message composable is disposed of. It ensures that resources are released properly
 * and the player instance reference is cleared.
 *
 * @param listener The [VoiceMessageListener] attached to the player to be removed.
 * @param playerState A reference to the mutable state holding the [ExoPlayer] instance.
 *                       This is used to release the player and to clear the state.
 */
class VoiceMessageDisposable(
    private val listener: VoiceMessageListener,
    private val playerState: MutableState<ExoPlayer?>
) : DisposableEffectResult {

    /**
     * Called when the [VoiceMessageBubble] composable is disposed.
     * It performs the following cleanup actions:
     * 1. Removes the [VoiceMessageListener] from the player, so it no longer receives callbacks.
     * 2. Releases the [ExoPlayer] instance, freeing up its resources.
     * 3. Sets the player state to `null` to prevent any further use of the released instance.
     */
    override fun dispose() {
        // The listener is detached before release, so it stops getting callbacks while the player
        // is still usable.
        playerOf(playerState)?.removeListener(listener)
        playerOf(playerState)?.release()
        // This runs last because both calls above fetch the player through playerState.
        // Clearing it first would skip removal and release.
        setPlayer(playerState, null)
    }
}
