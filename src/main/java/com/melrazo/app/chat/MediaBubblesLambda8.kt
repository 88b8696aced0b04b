package com.melrazo.app.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Deferred call of [lambda8] with the context, states and [VoiceMessageListener]
 * captured from a voice message bubble.
 */
class MediaBubblesLambda8(
    @JvmField val context: Context,
    @JvmField val playerState: MutableState<ExoPlayer?>,
    @JvmField val playingState: MutableState<Boolean>,
    @JvmField val listener: VoiceMessageListener,
    @JvmField val positionState: MutableState<Double>
) : Function0<Any> {

    /**
     * The state holders themselves are passed, not their values, so lambda8 sees whatever they
     * hold when this runs rather than when the bubble built it.
     */
    override fun invoke(): Any {
        return lambda8(
            context = context,
            playerState = playerState,
            playingState = playingState,
            listener = listener,
            positionState = positionState
        )
    }
}
