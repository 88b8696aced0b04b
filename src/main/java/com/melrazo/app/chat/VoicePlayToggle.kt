package com.melrazo.app.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Deferred call of [toggleVoicePlayback] with the context, states and [VoiceMessageListener]
 * captured from a voice message bubble.
 */
class VoicePlayToggle(
    @JvmField val context: Context,
    @JvmField val playerState: MutableState<ExoPlayer?>,
    @JvmField val playingState: MutableState<Boolean>,
    @JvmField val listener: VoiceMessageListener,
    @JvmField val positionState: MutableState<Double>
) : () -> Unit {

    /**
     * The state holders themselves are passed, not their values, so toggleVoicePlayback sees whatever they
     * hold when this runs rather than when the bubble built it.
     */
    override fun invoke() {
        toggleVoicePlayback(
            context = context,
            playerState = playerState,
            playingState = playingState,
            listener = listener,
            positionState = positionState
        )
    }
}
