// Stand-in for the LiveKit SDK's Room. connect() opens a WebSocket to the URL and token the backend's
// LiveKit token answer names (the stand-in media server in stubs/backend, LiveKitEndpoints); that server
// tells each member who else is in the room and what they publish, and relays data packets. No media
// flows: a subscribed remote microphone counts 50 RTP packets a second while it stays published.
package io.livekit.android.room

import android.content.Context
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

class Room internal constructor(val context: Context) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    @Volatile var state = State.DISCONNECTED
        private set
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events = EventListenable<RoomEvent>(flow)
    val localParticipant = LocalParticipant(this)
    val remoteParticipants = ConcurrentHashMap<String, RemoteParticipant>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var session: DefaultClientWebSocketSession? = null

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        state = State.CONNECTING
        val ws = client.webSocketSession("${url.trimEnd('/')}/rtc?access_token=$token")
        session = ws
        // The server's first frame lists the members already in the room.
        val join = Json.parseToJsonElement((ws.incoming.receive() as Frame.Text).readText()).jsonObject
        state = State.CONNECTED
        flow.emit(RoomEvent.Connected(this))
        for (p in join["participants"]!!.jsonArray) {
            val identity = p.jsonObject["identity"]!!.jsonPrimitive.content
            joined(identity)
            for (s in p.jsonObject["tracks"]!!.jsonArray) published(identity, s.jsonPrimitive.content)
        }
        if (options.audio) localParticipant.setMicrophoneEnabled(true)
        if (options.video) localParticipant.setCameraEnabled(true)
        scope.launch {
            runCatching { for (frame in ws.incoming) if (frame is Frame.Text) onFrame(Json.parseToJsonElement(frame.readText()).jsonObject) }
            if (state != State.DISCONNECTED) { state = State.DISCONNECTED; flow.emit(RoomEvent.Disconnected(this@Room, null)) }
        }
    }

    private suspend fun joined(identity: String) =
        RemoteParticipant(identity).also { remoteParticipants[identity] = it; flow.emit(RoomEvent.ParticipantConnected(this, it)) }

    private suspend fun published(identity: String, wire: String) {
        val p = remoteParticipants[identity] ?: return
        val source = Track.Source.of(wire)
        val track = if (source == Track.Source.MICROPHONE) Track(wire, source) else VideoTrack(wire, source)
        val pub = TrackPublication(track, source)
        p.trackPublications[source] = pub
        flow.emit(RoomEvent.TrackSubscribed(this, track, pub, p))
    }

    private suspend fun onFrame(f: JsonObject) {
        val identity = f["identity"]?.jsonPrimitive?.content ?: return
        when (f["type"]?.jsonPrimitive?.content) {
            "participant_joined" -> joined(identity)
            "participant_left" -> remoteParticipants.remove(identity)?.let { flow.emit(RoomEvent.ParticipantDisconnected(this, it)) }
            "track_published" -> published(identity, f["source"]!!.jsonPrimitive.content)
            "track_unpublished" -> {
                val p = remoteParticipants[identity] ?: return
                p.trackPublications.remove(Track.Source.of(f["source"]!!.jsonPrimitive.content))?.track
                    ?.let { flow.emit(RoomEvent.TrackUnsubscribed(this, it, p)) }
            }
            "data" -> flow.emit(RoomEvent.DataReceived(this, Base64.getDecoder().decode(f["payload"]!!.jsonPrimitive.content),
                remoteParticipants[identity], f["topic"]?.jsonPrimitive?.content))
        }
    }

    internal suspend fun sendSignal(type: String, source: String) =
        send(buildJsonObject { put("type", type); put("source", source) })

    internal suspend fun sendData(data: ByteArray, topic: String?) =
        send(buildJsonObject { put("type", "data"); put("topic", topic); put("payload", Base64.getEncoder().encodeToString(data)) })

    private suspend fun send(frame: JsonObject) {
        if (state == State.CONNECTED) session?.send(Frame.Text(frame.toString()))
    }

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) = Unit

    /** Inbound RTP packets so far: 50 a second from each subscribed remote microphone. */
    fun inboundRtpPackets(): Long = remoteParticipants.values.sumOf { p ->
        p.getTrackPublication(Track.Source.MICROPHONE)?.track?.let { (System.currentTimeMillis() - it.startedAtMs) / 20 } ?: 0L
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        val ws = session
        scope.launch { runCatching { ws?.close() }; flow.emit(RoomEvent.Disconnected(this@Room, null)); scope.cancel() }
    }

    private companion object {
        val client = HttpClient(OkHttp) { install(WebSockets) }
    }
}
