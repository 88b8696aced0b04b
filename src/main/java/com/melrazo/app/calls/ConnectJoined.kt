package com.melrazo.app.calls

import io.livekit.android.ConnectOptions
import io.livekit.android.room.Room
import livekit.org.webrtc.PeerConnection

/**
 * Connect this LiveKit room with the URL and token from [resp] and the given RTC
 * configuration, with audio enabled. Returns true once connected.
 */
suspend fun Room.connectJoined(
    resp: LiveKitTokenResponse,
    rtc: PeerConnection.RTCConfiguration,
): Boolean {
    connect(url = resp.url, token = resp.token, options = ConnectOptions(
        rtcConfig = rtc,
        audio = true,
    ))
    return true
}
