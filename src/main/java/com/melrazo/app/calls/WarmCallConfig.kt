/*
 * Tries CallConfig.refresh up to three times, waiting 1.5 s between tries, and logs if the config
 * is still not loaded.
 */
package com.melrazo.app.calls

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun warmCallConfig() {
    val attempts = 3

    for (i in 0 until attempts) {
        if (CallConfig.refresh()) return
        // No wait follows the last try, so three failures take about 3 s of delay.
        if (i < attempts - 1) {
            delay(1500L)
        }
    }

    if (!CallConfig.loaded) {
        Log.i("CallManager", "call config not loaded after warm retries — using bundled defaults")
    }
}
