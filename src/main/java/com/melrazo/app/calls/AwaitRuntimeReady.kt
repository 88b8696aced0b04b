package com.melrazo.app.calls

/** Waits until the call runtime is ready. */
internal suspend fun awaitRuntimeReady(): Boolean { CallManager.runtimeReady.await(); return true }
