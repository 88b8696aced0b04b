package com.melrazo.app.chat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * A [Player.Listener] that handles playback state changes for voice messages.
 * Specifically, it resets the player to its initial state when playback has finished.
 *
 * @param playerState A mutable state holding the current [ExoPlayer] instance.
 * @param playingState A mutable state indicating if playback is currently active.
 * @param progressState A mutable state for the playback progress.
 * @param positionState A mutable state for the current playback position.
 */
class VoiceMessageListener(
    private val playerState: MutableState<ExoPlayer?>,
    private val playingState: MutableState<Boolean>,
    private val progressState: MutableFloatState,
    private val positionState: MutableState<Double>
) : Player.Listener {

    /**
     * Called when the player's state changes.
     * When the playback state is [Player.STATE_ENDED], this method resets the player
     * to the beginning, pauses it, and resets the playback state and progress.
     *
     * @param playbackState The new playback state. See [Player.State].
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Only the ended state triggers a reset. Other state changes leave playback and the UI
        // states untouched.
        if (playbackState == Player.STATE_ENDED) {
            // Rewinding comes before pausing so the next play starts from zero. Each call re-reads
            // the player, and a null player skips it.
            playerOf(playerState)?.seekTo(0L)
            playerOf(playerState)?.pause()
            // The playing, progress and position states are reset whether or not a player is held.
            setPlaying(playingState, false)
            setProgress(progressState, 0f)
            setPosition(positionState, 0.0)
        }
    }
}
