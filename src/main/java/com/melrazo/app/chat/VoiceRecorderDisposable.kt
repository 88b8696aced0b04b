package com.melrazo.app.chat

import androidx.compose.runtime.DisposableEffectResult

/**
 * onDispose teardown for the voice recorder: cancels any in-progress voice capture.
 */
class VoiceRecorderDisposable(private val voiceRecorder: VoiceRecorderModel) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts because its keys changed.
     */
    override fun dispose() {
        voiceRecorder.cancel()
    }
}
