package com.melrazo.app.calls

import android.os.SystemClock

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonPrimitive

/**
 * Polls the RTP counters for up to 60 s. Once inbound packets appear (or grow past the
 * first baseline when telemetry was already recorded), marks inbound media active and,
 * if not yet recorded, stages `media_active` with the SFU region.
 */
internal suspend fun CallManager.armFirstInboundMediaStage(telemetryAlreadyRecorded: Boolean, cid: String) {
    val baseline = readRtpCounters()
    // With telemetry already recorded the counter may hold packets from earlier media, so only
    // growth past this baseline counts; a failed read leaves it null.
    var rxBaseline = if (telemetryAlreadyRecorded && baseline.ok) baseline.rxP else null
    // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the 60 s window.
    val deadline = SystemClock.elapsedRealtime() + 60_000L
    // Stops early once another call replaces cid.
    while (callId == cid && SystemClock.elapsedRealtime() < deadline) {
        val now = readRtpCounters()
        val remoteAdvance =
            when {
                now.ok && !telemetryAlreadyRecorded && now.rxP > 0L -> true
                now.ok && telemetryAlreadyRecorded -> {
                    if (rxBaseline == null) {
                        // The first good sample becomes the baseline and never counts as an
                        // advance itself.
                        rxBaseline = now.rxP
                        false
                    } else {
                        now.rxP > rxBaseline
                    }
                }
                else -> false
            }
        if (remoteAdvance) {
            inboundMediaActive = true
            mediaReconnectInProgress = false
            ev("fresh inbound audio rxp=${now.rxP}")
            if (!telemetryAlreadyRecorded) {
                mediaActiveCallId = cid
                stage(
                    cid,
                    "media_active",
                    mapOf("sfu" to JsonPrimitive(sfuRegion ?: "?")),
                )
            }
            return
        }
        delay(250)
    }
    // Guarded so a timeout here never clears the flag of a newer call.
    if (callId == cid) mediaReconnectInProgress = false
}
