/*
 * Starts the voice recorder with the given context, from a suspend caller.
 */
package com.melrazo.app.chat

import android.content.Context

internal suspend fun startVoiceRecording(
    voiceRecorder: VoiceRecorderModel,
    ctx: Context,
) {
    voiceRecorder.start(ctx)
}
