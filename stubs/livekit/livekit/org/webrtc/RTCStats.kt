// Stand-in for the LiveKit SDK's prefixed WebRTC stats classes (livekit.org.webrtc): a stats report of
// typed entries, as a peer connection delivers it to its callback.
package livekit.org.webrtc

/** The stats of one peer connection, keyed by each entry's id. */
class RTCStatsReport(val statsMap: Map<String, RTCStats>)

/** One stats entry: its type (such as "inbound-rtp") and its members by name. */
class RTCStats(val type: String, val members: Map<String, Any>)

/** Receives a stats report once it is gathered. */
fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
