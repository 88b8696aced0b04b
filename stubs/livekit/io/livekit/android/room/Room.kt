// Stand-in for the LiveKit SDK's Room. connect() opens a WebSocket to the URL and token the backend's
// LiveKit token answer names (the stand-in media server in stubs/backend/CallsEndpoints.kt); that server
// tells each member who else is in the room and what they publish, and relays data packets. No media
// flows: the subscriber stats count 50 inbound RTP packets a second from each subscribed remote microphone.
package io.livekit.android.room

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.livekit.android.ConnectOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

/** A call's media room on the stand-in media server: its members, their tracks and its events. */
class Room internal constructor() {
    /** Whether the room is joined. */
    enum class State { CONNECTED, DISCONNECTED }

    @Volatile var state = State.DISCONNECTED
        private set
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events = EventListenable<RoomEvent>(flow)
    val localParticipant = LocalParticipant(this)
    private val participants = ConcurrentHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = participants

    /** When each remote member last published its microphone: the stats count its packets from then. */
    private val microphoneSince = ConcurrentHashMap<Participant.Identity, Long>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var session: DefaultClientWebSocketSession? = null

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        val ws = client.webSocketSession("${url.trimEnd('/')}/rtc?access_token=$token")
        session = ws
        // The server's first frame lists the members already in the room.
        val join = Json.parseToJsonElement((ws.incoming.receive() as Frame.Text).readText()).jsonObject
        state = State.CONNECTED
        // They come with the join, as in the SDK: ParticipantConnected is only for those who join later.
        for (p in join["participants"]!!.jsonArray) {
            val identity = Participant.Identity(p.jsonObject["identity"]!!.jsonPrimitive.content)
            participants[identity] = RemoteParticipant(identity)
            for (s in p.jsonObject["tracks"]!!.jsonArray) published(identity, s.jsonPrimitive.content)
        }
        if (options.audio) localParticipant.setMicrophoneEnabled(true)
        scope.launch {
            runCatching {
                for (frame in ws.incoming) {
                    if (frame is Frame.Text) onFrame(Json.parseToJsonElement(frame.readText()).jsonObject)
                }
            }
            // Unless disconnect() dropped the session first, the server closed it: the room is left.
            if (session === ws) {
                session = null
                state = State.DISCONNECTED
                flow.emit(RoomEvent.Disconnected(this@Room, null))
            }
        }
    }

    private suspend fun joined(identity: Participant.Identity) = RemoteParticipant(identity).also {
        participants[identity] = it
        flow.emit(RoomEvent.ParticipantConnected(this, it))
    }

    private suspend fun published(identity: Participant.Identity, wire: String) {
        val p = participants[identity] ?: return
        val source = Track.Source.valueOf(wire.uppercase())
        val track = if (source == Track.Source.MICROPHONE) Track() else VideoTrack()
        val pub = TrackPublication(track, source)
        p.publications[source] = pub
        if (source == Track.Source.MICROPHONE) microphoneSince[identity] = System.currentTimeMillis()
        flow.emit(RoomEvent.TrackSubscribed(this, track, pub, p))
    }

    private suspend fun onFrame(f: JsonObject) {
        val identity = Participant.Identity(f["identity"]?.jsonPrimitive?.content ?: return)
        when (f["type"]?.jsonPrimitive?.content) {
            "participant_joined" -> joined(identity)
            "participant_left" -> participants.remove(identity)?.let {
                flow.emit(RoomEvent.ParticipantDisconnected(this, it))
            }
            "track_published" -> published(identity, f["source"]!!.jsonPrimitive.content)
            "track_unpublished" -> {
                val p = participants[identity] ?: return
                val source = Track.Source.valueOf(f["source"]!!.jsonPrimitive.content.uppercase())
                p.publications.remove(source)?.let { flow.emit(RoomEvent.TrackUnsubscribed(this, it.track!!, it, p)) }
            }
            "data" -> {
                val payload = Base64.getDecoder().decode(f["payload"]!!.jsonPrimitive.content)
                val topic = f["topic"]?.jsonPrimitive?.content
                flow.emit(RoomEvent.DataReceived(this, payload, participants[identity], topic))
            }
        }
    }

    /** Tells the server (which names sources in lower case) that this member publishes or unpublishes [source]. */
    internal suspend fun sendSignal(type: String, source: Track.Source) =
        send(buildJsonObject { put("type", type); put("source", source.name.lowercase()) })

    internal suspend fun sendData(data: ByteArray, topic: String?) = send(buildJsonObject {
        put("type", "data"); put("topic", topic); put("payload", Base64.getEncoder().encodeToString(data))
    })

    private suspend fun send(frame: JsonObject): Boolean =
        state == State.CONNECTED && session?.send(Frame.Text(frame.toString())) != null

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) = Unit

    /** The subscriber connection's stats: an "inbound-rtp" entry for each subscribed remote microphone. */
    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) {
        val now = System.currentTimeMillis()
        val live = microphoneSince.filterKeys { participants[it]?.getTrackPublication(Track.Source.MICROPHONE) != null }
        callback.onStatsDelivered(RTCStatsReport(live.entries.associate { (identity, since) ->
            "inbound-rtp-${identity.value}" to RTCStats("inbound-rtp", mapOf("packetsReceived" to (now - since) / 20))
        }))
    }

    fun disconnect() {
        val ws = session ?: return
        session = null
        state = State.DISCONNECTED
        scope.launch { runCatching { ws.close() }; flow.emit(RoomEvent.Disconnected(this@Room, null)); scope.cancel() }
    }

    private companion object {
        val client = HttpClient(OkHttp) { install(WebSockets) }
    }
}
