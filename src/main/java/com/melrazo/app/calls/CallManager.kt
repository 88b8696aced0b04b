package com.melrazo.app.calls

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.melrazo.app.VaultConfig
import com.melrazo.app.chat.Contact
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.net.VaultSignalChannel
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import livekit.org.webrtc.PeerConnection

/**
 * The one call session of this device: signalling (VaultSignalChannel), media (a LiveKit room),
 * the state the call screens draw, and the pieces in this package that each do one step of it.
 */
object CallManager {
    private const val TAG = "CallManager"

    val scope = MainScope()
    /** Reads the group call snapshots of the backend and of signals, skipping keys it does not know. */
    val groupJson = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    val callControl = CallControlClient()
    /** Completes once [configure] has warmed the config and subscribed this member's invite topic. */
    var runtimeReady = CompletableDeferred<Boolean>()
        private set

    var appContext: Context? = null
        private set
    var myHandle: String = ""
        private set

    // ── the state the call screens draw ──────────────────────────────────────
    var state by mutableStateOf(CallState.Idle)
        private set
    var direction by mutableStateOf<CallDirection?>(null)
        private set
    var callId by mutableStateOf<String?>(null)
        private set
    /** The other member of a 1:1 call; null in a group call this device started. */
    var peerHandle by mutableStateOf<String?>(null)
        private set
    var room: Room? = null
        private set
    var muted by mutableStateOf(false)
        private set
    var speaker by mutableStateOf(false)
        private set
    var camOff by mutableStateOf(true)
    var frontCamera by mutableStateOf(true)
    var screenSharing by mutableStateOf(false)
    /** Why the camera is off against the member's wish (e.g. it could not be published); null otherwise. */
    var cameraHint by mutableStateOf<String?>(null)
    var localVideoTrack by mutableStateOf<VideoTrack?>(null)
    /** The remote cameras and screen shares, by participant identity. */
    var remoteVideoTracks by mutableStateOf<Map<String, VideoTrack>>(emptyMap())
        private set
    var remoteShareTracks by mutableStateOf<Map<String, VideoTrack>>(emptyMap())
        private set
    var isGroupCall by mutableStateOf(false)
        private set
    var isVideo by mutableStateOf(false)
        private set
    /** An audio call shows the video layout once any camera or screen share is on. */
    val videoMode: Boolean
        get() = isVideo || localVideoTrack != null || remoteVideoTracks.isNotEmpty() || remoteShareTracks.isNotEmpty()
    var groupMembers by mutableStateOf<List<GroupCallMember>>(emptyList())
        private set
    var callTitle by mutableStateOf<String?>(null)
        private set
    var callMediaKind = "audio"
        private set
    /** Whether this call's media is end-to-end encrypted with [callKey]. */
    var callE2EE = false
        private set
    var startedAtMs by mutableStateOf<Long?>(null)
        private set
    var sfuRegion by mutableStateOf<String?>(null)
        private set
    var sfuLabel by mutableStateOf<String?>(null)
        private set
    var securityChip by mutableStateOf<String?>(null)
        private set
    var videoChip by mutableStateOf<String?>(null)
        private set
    /** The most members the group call takes, from the backend's snapshot. */
    var groupCallCap by mutableStateOf(8)
        private set

    // ── media liveness and failover ──────────────────────────────────────────
    /** The room dropped and is being rejoined, by the SDK or by a failover. */
    var mediaReconnectInProgress by mutableStateOf(false)
    /** Inbound packets have been seen in the current room. */
    var inboundMediaActive by mutableStateOf(false)
    /** The call whose media_active stage is already recorded, so a rejoin does not record it again. */
    var mediaActiveCallId: String? = null
    /** Which of the ranked regions the media joins; each failover moves to the next. */
    var failoverAttempt = 0
    var isFailingOver = false
        private set
    var isRehoming = false
        private set
    /** Someone else is in the room. */
    var hasRemote = false
        private set
    /** Failover is led by one driver and the others follow it (see armConnectTimeoutCheck). */
    val singleDriverActive: Boolean get() = CallConfig.failoverEnabled && CallConfig.failoverSingleDriver

    private var groupId: String? = null
    private var groupSnapshot: GroupCallSnapshot? = null
    /** The call key wrapped for this member, as the invite carried it, until the call is accepted. */
    private var pendingCallKeyEnv: String? = null
    private var callKey: String? = null
    /** The SFU regions fastest first, from [rankRegions]. */
    private var rankedRegions: List<String> = emptyList()
    private var mediaJob: Job? = null
    private var roomJob: Job? = null
    private val launchedAtMs = SystemClock.elapsedRealtime()
    /** This call's event log, sent with its end record. */
    private val events = mutableListOf<String>()

    /** Called once a member is signed in: hands the call runtime its context and identity. */
    fun configure(ctx: Context, handle: String) {
        appContext = ctx.applicationContext
        if (myHandle == handle.lowercase() && runtimeReady.isCompleted) return
        // A renamed member's relay socket and invite topic move to the new handle.
        val moved = myHandle.isNotEmpty() && myHandle != handle.lowercase()
        myHandle = handle.lowercase()
        scope.launch {
            if (moved) VaultSignalChannel.disconnect()
            warmCallConfig()
            configureInviteSubscription(myHandle)
            runtimeReady.complete(true)
        }
    }

    /** On sign-out: ends a running call, forgets the member and drops the relay socket. */
    fun resetForSignedOut() {
        if (state != CallState.Idle) endCall("signed_out")
        myHandle = ""
        // A fresh deferred, so the next member's calls wait for their own configure.
        runtimeReady = CompletableDeferred()
        scope.launch { VaultSignalChannel.disconnect() }
    }

    // ── start / answer ───────────────────────────────────────────────────────

    /** Calls [contact] from the calls list. */
    fun startCall(contact: Contact) {
        startCall(contact.handle)
    }

    /** Starts a 1:1 audio call to [handle]; returns its call id, or null while another call runs. */
    fun startCall(handle: String): String? {
        if (state != CallState.Idle) return null
        val cid = UUID.randomUUID().toString()
        begin(cid, handle.lowercase(), CallDirection.Outbound, CallState.Outgoing, "audio")
        CallRinger.startOutgoing()
        mediaJob = scope.launch { runStartCall(cid, "audio", handle.lowercase()) }
        return cid
    }

    /**
     * Starts a group call with [remoteUserIds] (or a group chat's members); throws when the backend
     * refuses. The invites go out and media is joined in the background; a failure there ends the call.
     */
    suspend fun startGroupCall(
        remoteUserIds: List<String>,
        groupId: String? = null,
        groupName: String? = null,
        mediaKind: String = "audio",
    ) {
        check(state == CallState.Idle) { "A call is already in progress" }
        val cid = UUID.randomUUID().toString()
        val snap = groupRpc(
            "vault_start_group_call",
            buildJsonObject {
                put("p_call_id", cid)
                put("p_media_kind", mediaKind)
                put("p_group_id", groupId)
                put("p_title", groupName)
                put("p_invitees", JsonArray(remoteUserIds.map { JsonPrimitive(it.lowercase()) }))
            },
        )
        begin(cid, null, CallDirection.Outbound, CallState.Outgoing, mediaKind)
        isGroupCall = true
        this.groupId = groupId
        callTitle = groupName
        applyGroupSnapshot(snap)
        CallRinger.startOutgoing()
        mediaJob = scope.launch {
            try {
                inviteMembers(cid, snap.members.map { it.handle }.filter { it != myHandle }, snap)
                establishMedia(cid)
                armConnectTimeout(cid)
            } catch (e: Throwable) {
                ev("group call start failed: ${e.message}")
                endCallFailover("connect_failed")
            }
        }
    }

    /** Adds [handles] to the running call (a 1:1 call becomes a group call). */
    suspend fun inviteParticipants(handles: List<String>) {
        val cid = callId ?: return
        // The 1:1 peer is named again, so the backend's roster holds them too.
        val invitees = (handles + listOfNotNull(peerHandle)).map { JsonPrimitive(it.lowercase()) }
        val snap = groupRpc(
            "vault_invite_group_call",
            buildJsonObject {
                put("p_call_id", cid)
                put("p_media_kind", callMediaKind)
                put("p_invitees", JsonArray(invitees))
            },
        )
        isGroupCall = true
        applyGroupSnapshot(snap)
        inviteMembers(cid, handles.map { it.lowercase() }, snap)
        signalCallMembers(
            "member_joined",
            buildJsonObject {
                put("member", myHandle)
                put("snapshot", snapshotJson(snap))
            },
        )
    }

    /**
     * Invites each of [handles] to call [cid] on their invite topic, with the call key wrapped for
     * them when the call is encrypted, and by a push as well.
     */
    private suspend fun inviteMembers(cid: String, handles: List<String>, snap: GroupCallSnapshot) {
        val envs = prepareOutgoingCallSecurity(handles)
        for (h in handles) {
            VaultSignalChannel.send(
                "vault_invite_$h",
                "call:invite",
                buildJsonObject {
                    put("callId", cid)
                    put("type", callMediaKind)
                    put("callKind", snap.kind)
                    snap.group_id?.let { put("groupId", it) }
                    snap.title?.let { put("title", it) }
                    put("driver", snap.driver_handle ?: myHandle)
                    put("e2eeCap", callE2EE)
                    envs[h]?.let { put("callKeyEnv", it) }
                },
            )
            scope.launch { NotifyCallInvite(h, cid, snap, envs[h])() }
        }
    }

    /** Calls the group call RPC [fn] and returns the call's snapshot; throws when it fails. */
    private suspend fun groupRpc(fn: String, args: JsonObject): GroupCallSnapshot {
        val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/$fn") {
            contentType(ContentType.Application.Json)
            setBody(args)
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(response)
        return response.body()
    }

    /** An invite reached this device (push, Telecom or the signal socket): ring, or decline as busy. */
    fun handlePushedInvite(
        callId: String,
        from: String,
        offerSdp: String,
        callScope: String,
        groupId: String?,
        callTitle: String?,
        mediaKind: String,
        callKeyEnv: String?,
        e2eeCap: Boolean,
    ) {
        // The same invite can come by push and by socket; the second is dropped.
        if (callId == this.callId) return
        if (state != CallState.Idle) {
            ev("invite $callId while busy — declining")
            scope.launch { declinePushedInvite(callScope, callId, from) }
            return
        }
        begin(callId, from.lowercase(), CallDirection.Inbound, CallState.Incoming, mediaKind)
        isGroupCall = callScope != "direct"
        this.groupId = groupId
        this.callTitle = callTitle
        pendingCallKeyEnv = callKeyEnv
        callE2EE = e2eeCap
        appContext?.let { CallRinger.startIncoming(it) }
        // The regions are ranked while it rings, so an accept joins the fastest edge at once.
        scope.launch { warmIncomingRoute(callId) }
        scope.launch { armRingTimeout(callId) }
    }

    /** Makes [cid] the current call, clearing what the last call left, and listens on its topic. */
    private fun begin(cid: String, peer: String?, dir: CallDirection, st: CallState, mediaKind: String) {
        synchronized(events) { events.clear() }
        callId = cid
        peerHandle = peer
        direction = dir
        state = st
        callMediaKind = mediaKind
        isVideo = mediaKind == "video"
        camOff = !isVideo
        isGroupCall = false
        groupMembers = emptyList()
        callTitle = null
        groupSnapshot = null
        muted = false
        startedAtMs = null
        hasRemote = false
        inboundMediaActive = false
        failoverAttempt = 0
        callControl.shouldHeartbeat = true
        scope.launch {
            VaultSignalChannel.subscribe("vault_call_$cid") { event, payload -> handleCallSignal(cid, event, payload) }
        }
        ev("call $cid ${dir.name.lowercase()} ${peer ?: "group"} $mediaKind")
    }

    /** The member answers the ringing call. */
    fun acceptIncoming() {
        val cid = callId ?: return
        if (state != CallState.Incoming) return
        state = CallState.Connecting
        CallRinger.startConnecting()
        VaultConnection.markActive(cid)
        mediaJob = scope.launch { acceptIncoming(cid, peerHandle) }
    }

    /** The member declines the ringing call; the caller is told and the call ends here. */
    fun rejectIncoming() {
        val cid = callId ?: return
        if (state != CallState.Incoming) return
        val peer = peerHandle
        scope.launch { if (peer != null) sendInviteSignal(peer, "call:decline", cid, null) }
        endCall("declined", byLocalUser = false)
    }

    /** The invite [callId] was cancelled by the caller, or answered on another of this member's devices. */
    fun handleRemoteCancel(callId: String, reason: String) {
        if (callId != this.callId || state != CallState.Incoming) return
        val elsewhere = reason == "answered_elsewhere"
        VaultConnection.disconnectRemote(callId, elsewhere)
        endCall(if (elsewhere) reason else "remote_cancel", byLocalUser = false)
    }

    /** A signal on this member's invite topic: an invite, or the answer to or cancel of one. */
    fun onInviteSignal(event: String, payload: JsonObject) {
        fun str(k: String) = (payload[k] as? JsonPrimitive)?.content
        val cid = str("callId") ?: return
        when (event) {
            "call:invite" -> handlePushedInvite(
                cid,
                str("from") ?: return,
                "",
                str("callKind") ?: "direct",
                str("groupId"),
                str("title"),
                str("type") ?: "audio",
                str("callKeyEnv"),
                str("e2eeCap") == "true",
            )
            "call:accept" -> if (cid == callId && state == CallState.Outgoing) {
                ev("peer accepted")
                // A group call connects when the first member joins the room, not on an accept.
                if (isGroupCall) return
                state = CallState.Connecting
                CallRinger.startConnecting()
                // The peer may be in the room before its accept arrives.
                if (hasRemote) connected()
            }
            "call:decline" -> if (cid == callId) {
                // A group call goes on without the member who declined; a ringing 1:1 call ends.
                if (isGroupCall) {
                    scope.launch { DeclinedInviteSnapshotRefresh(cid)() }
                } else if (state == CallState.Outgoing) {
                    endCall(if (str("reason") == "busy") "busy" else "declined", byLocalUser = false)
                }
            }
            "call:cancel" -> RemoteCancelHandler(cid, str("reason").orEmpty())()
        }
    }

    // ── media ────────────────────────────────────────────────────────────────

    /** Fetches a LiveKit token for [cid] and joins its room. Throws when either fails. */
    suspend fun establishMedia(cid: String) {
        val ctx = appContext ?: error("call runtime not configured")
        val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/functions/v1/livekit-token") {
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("call_id", cid)
                    // Each failover asks for the next ranked region; past the last, or unranked, none.
                    put("region", rankedRegions.getOrNull(failoverAttempt))
                },
            )
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(response)
        val resp = response.body<LiveKitTokenResponse>()
        // The call ended or another took its place while the token came.
        if (callId != cid) return
        sfuRegion = SfuLabel.regionFromUrl(resp.url) ?: resp.url.substringAfter("://").substringBefore('/')
        sfuLabel = resp.label
        val rtc = PeerConnection.RTCConfiguration(
            resp.iceServers.map {
                PeerConnection.IceServer.builder(it.getUrlsList())
                    .setUsername(it.username.orEmpty())
                    .setPassword(it.credential.orEmpty())
                    .createIceServer()
            },
        )
        val r = LiveKit.create(ctx)
        room = r
        // Undispatched, so the events are collected before connect can emit any.
        roomJob = scope.launch(start = CoroutineStart.UNDISPATCHED) { r.observeRoomEvents() }
        r.connectJoined(resp, rtc)
        // Members already in the room come with the join, with no ParticipantConnected of their own.
        if (r.remoteParticipants.isNotEmpty()) remoteJoined()
        ev("sfu joined ${sfuRegion} attempt $failoverAttempt")
        stage(
            cid,
            "sfu_joined",
            mapOf("sfu" to JsonPrimitive(sfuRegion ?: "?"), "attempt" to JsonPrimitive(failoverAttempt)),
        )
        // A rejoined room keeps the member's mute and camera.
        if (muted) runToggleMute(true)
        if (!camOff) publishCamera()
        applyAudioRoute()
        scope.launch { armFirstInboundMediaStage(mediaActiveCallId == cid, cid) }
        scope.launch { armCallControlHeartbeatTick(CallConfig.timeouts.failover_silence_ms, cid) }
        scope.launch { armMediaWatchdog(null, cid) }
    }

    private suspend fun publishCamera() {
        runToggleCamera(true)
        localVideoTrack = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
    }

    /** A LiveKit event of the current room: who came and went, their tracks, a bye, a dropped room. */
    fun onRoomEvent(event: RoomEvent) {
        // Events of a room already torn down for a retry are not this call's any more.
        if (event.room !== room) return
        val cid = callId ?: return
        when (event) {
            is RoomEvent.ParticipantConnected -> {
                ev("participant joined ${event.participant.identity?.value}")
                remoteJoined()
            }
            is RoomEvent.ParticipantDisconnected -> {
                val id = event.participant.identity?.value.orEmpty()
                hasRemote = event.room.remoteParticipants.isNotEmpty()
                remoteVideoTracks = remoteVideoTracks - id
                remoteShareTracks = remoteShareTracks - id
                ev("participant left $id")
                // A 1:1 peer may only be rejoining, so the call ends only if they stay gone.
                if (!isGroupCall) scope.launch { PeerGoneGraceCheck()() }
            }
            is RoomEvent.TrackSubscribed -> {
                val id = event.participant.identity?.value.orEmpty()
                val track = event.track
                val source = event.publication.source
                when {
                    source == Track.Source.MICROPHONE -> scope.launch { remoteMicrophoneRecovery(event) }
                    track !is VideoTrack -> Unit
                    source == Track.Source.SCREEN_SHARE -> remoteShareTracks = remoteShareTracks + (id to track)
                    else -> remoteVideoTracks = remoteVideoTracks + (id to track)
                }
            }
            is RoomEvent.TrackUnsubscribed -> {
                val id = event.participant.identity?.value.orEmpty()
                if (event.publications.source == Track.Source.SCREEN_SHARE) {
                    remoteShareTracks = remoteShareTracks - id
                } else if (event.publications.source == Track.Source.CAMERA) {
                    remoteVideoTracks = remoteVideoTracks - id
                }
            }
            is RoomEvent.DataReceived -> if (event.topic == "vault_bye" && !isGroupCall) {
                ev("bye data received — ending (remote_ended)")
                endCall("remote_ended", byLocalUser = false)
            }
            // The failover waits out the silence window, then rescues the call if media has not
            // come back by then.
            is RoomEvent.Disconnected -> if (state != CallState.Idle && state != CallState.Ended) {
                ev("room disconnected")
                mediaReconnectInProgress = true
                scope.launch { failoverSilenceDelay(cid) }
            }
            else -> Unit
        }
    }

    /** A member is in the call's room: a 1:1 caller waits for the accept; a group call connects on its first. */
    private fun remoteJoined() {
        hasRemote = true
        if (state == CallState.Connecting || (isGroupCall && state == CallState.Outgoing)) connected()
    }

    private fun connected() {
        val cid = callId ?: return
        state = CallState.Connected
        startedAtMs = System.currentTimeMillis()
        CallRinger.stop()
        CallRinger.playConnected()
        VaultConnection.markActive(cid)
        stage(cid, "connected", emptyMap())
        scope.launch { sampleMediaFlowAfterConnect() }
    }

    /** Leaves the current room and drops its tracks, so media can be joined again. */
    fun teardownRoomForRetry() {
        val r = room
        room = null
        roomJob?.cancel()
        r?.disconnect()
        remoteVideoTracks = emptyMap()
        remoteShareTracks = emptyMap()
        localVideoTrack = null
        hasRemote = false
    }

    /** Fails over when the SDK's own reconnect of [cid] has not come back and no failover runs. */
    suspend fun rescueFromSdkReconnect(cid: String) {
        if (callId != cid || !mediaReconnectInProgress || isFailingOver) return
        ev("sdk reconnect did not recover — failing over")
        isFailingOver = true
        try {
            failoverToNextRegion(cid)
        } finally {
            isFailingOver = false
        }
    }

    /** The driver moved call [cid] to failover [attempt]; this device follows it there. */
    fun followRotate(cid: String, attempt: Int) {
        if (callId != cid || attempt <= failoverAttempt) return
        ev("peer rotated to attempt $attempt")
        // The failover counts one up, landing on the driver's attempt.
        failoverAttempt = attempt - 1
        scope.launch { failoverToNextRegion(cid) }
    }

    /** Leaves call [cid]'s room and joins its media again (the call control's rehome command). */
    suspend fun rehomeToPin(cid: String, pinned: Boolean) {
        if (callId != cid) return
        isRehoming = true
        try {
            ev("rehoming (pinned=$pinned)")
            teardownRoomForRetry()
            establishMedia(cid)
        } finally {
            isRehoming = false
        }
    }

    /** The group call's driver per its snapshot; with none, the one who placed the call. */
    fun isDriver(): Boolean =
        groupSnapshot?.driver_handle?.equals(myHandle, ignoreCase = true) ?: (direction == CallDirection.Outbound)

    /** A read of the inbound RTP packets: [rxP] received so far, and whether the stats could be read. */
    class RtpCounters(val ok: Boolean, val rxP: Long)

    /**
     * Inbound RTP packets so far: the received packets of the room's "inbound-rtp" stats; not ok
     * without a room.
     */
    suspend fun readRtpCounters(): RtpCounters {
        val r = room ?: return RtpCounters(false, 0)
        val report = suspendCoroutine { cont -> r.getSubscriberRTCStats { cont.resume(it) } }
        val inbound = report.statsMap.values.filter { it.type == "inbound-rtp" }
        return RtpCounters(true, inbound.sumOf { (it.members["packetsReceived"] as? Number)?.toLong() ?: 0L })
    }

    /** Samples inbound packets over [timeoutMs] and records whether media flows. */
    suspend fun sampleMediaFlow(sweep: Boolean, timeoutMs: Long = 2_000) {
        val cid = callId ?: return
        val a = readRtpCounters()
        delay(timeoutMs)
        val b = readRtpCounters()
        stage(
            cid,
            "media_flow",
            mapOf(
                "sweep" to JsonPrimitive(sweep),
                "rx_delta" to JsonPrimitive(b.rxP - a.rxP),
                "stats_readable" to JsonPrimitive(a.ok && b.ok),
            ),
        )
    }

    /**
     * Fails the connected call [cid] over to the next region when no inbound packet came in a
     * second, and tells the others to follow. Only the driver does so, and only with failover on.
     */
    suspend fun checkMediaOrFailover(cid: String) {
        if (callId != cid || state != CallState.Connected) return
        val a = readRtpCounters()
        delay(1_000)
        if (callId != cid || readRtpCounters().rxP > a.rxP || !CallConfig.failoverEnabled || !isDriver()) return
        ev("no inbound media — rotating")
        val peers = if (isGroupCall) {
            groupMembers.map { it.handle }.filter { it != myHandle }
        } else {
            listOfNotNull(peerHandle)
        }
        emitRotateToPeer(peers, cid, failoverAttempt + 1)
        failoverToNextRegion(cid)
    }

    /** Loads the call config when it is not yet loaded, so the regions can be ranked. */
    suspend fun ensureConfigForRanking() {
        if (!CallConfig.loaded) warmCallConfig()
    }

    /** Probes every SFU edge at once and orders the regions fastest first. */
    suspend fun rankRegions() {
        val results = ConcurrentHashMap<String, Int>()
        val probes = CallConfig.edges.map { e ->
            scope.launch { probeRegionEdge(e, results, CallConfig.timeouts.probe_cap_ms) }
        }
        joinRegionJobs(probes)
        rankedRegions = results.entries.sortedWith(RegionRankComparator()).map { it.key }
        ev("regions ranked $rankedRegions")
    }

    // ── group roster ─────────────────────────────────────────────────────────

    /** Takes the backend's view of the group call: its roster, cap, title and media kind. */
    fun applyGroupSnapshot(snap: GroupCallSnapshot) {
        groupSnapshot = snap
        groupMembers = snap.members
        groupCallCap = snap.max_participants
        snap.title?.let { callTitle = it }
        callMediaKind = snap.media_kind ?: callMediaKind
    }

    fun snapshotJson(snap: GroupCallSnapshot): JsonElement =
        groupJson.encodeToJsonElement(GroupCallSnapshot.serializer(), snap)

    /** Sends [event] on the call's topic to each other member who is joined or still invited. */
    suspend fun signalCallMembers(event: String, payload: JsonObject) {
        val cid = callId ?: return
        val members = groupMembers.filter {
            (it.state == "joined" || it.state == "invited") && it.handle.lowercase() != myHandle
        }
        for (m in members) {
            VaultSignalChannel.send("vault_call_$cid", event, JsonObject(payload + ("to" to JsonPrimitive(m.handle))))
        }
    }

    /** Carries out the call control's command for call [cid]; false when [cid] is not the current call. */
    suspend fun applyCallControl(cmd: CallControlClient.Command, cid: String): Boolean {
        if (callId != cid) return false
        when (cmd) {
            CallControlClient.Command.REHOME -> RehomeToPinRunner(cid)()
            CallControlClient.Command.FAILOVER -> failoverToNextRegion(cid)
            CallControlClient.Command.END -> endCall("remote_control", byLocalUser = false)
        }
        return true
    }

    // ── security ─────────────────────────────────────────────────────────────

    /**
     * Makes this call's key and wraps it for each of [handles]; an empty map when calls are not
     * end-to-end encrypted.
     */
    suspend fun prepareOutgoingCallSecurity(handles: List<String>): Map<String, String> {
        callE2EE = E2ESession.secureCallsRequired
        if (!callE2EE) return emptyMap()
        // Members invited later get the same key as those already in the call.
        val key = callKey ?: E2ESession.generateCallKey().also { callKey = it }
        return handles.associateWith { E2ESession.makeCallKeyEnvelope(key, it) }
    }

    /** Unwraps the invite's call key from [peer]; throws when a secure call is required and none can be had. */
    suspend fun prepareIncomingCallSecurity(peer: String) {
        val env = pendingCallKeyEnv
        if (env != null) {
            callKey = E2ESession.unwrapCallKeyEnvelope(env, peer)
            callE2EE = true
        } else {
            check(!E2ESession.secureCallsRequired) { "invite carries no call key" }
            callE2EE = false
        }
    }

    /** Shows whether call [cid] is end-to-end encrypted and logs it. */
    fun recordCallSecurity(cid: String) {
        securityChip = if (callE2EE) "END-TO-END ENCRYPTED" else null
        ev("call $cid security e2ee=$callE2EE")
    }

    /** A member's device turned the call's encryption off (or back on); the chip tells the member. */
    fun downgradeCallEncryption(enabled: Boolean) {
        callE2EE = enabled
        securityChip = if (enabled) "END-TO-END ENCRYPTED" else E2ESession.copy.callDowngrade
    }

    /** Tells the member that a secure call could not be set up. */
    fun showSecureCallUnavailable() {
        val ctx = appContext ?: return
        scope.launch {
            Toast.makeText(ctx, "A secure call could not be set up. Try again in a moment.", Toast.LENGTH_LONG).show()
        }
    }

    // ── in-call controls ─────────────────────────────────────────────────────

    fun armConnectTimeout(cid: String) {
        scope.launch { armConnectTimeoutCheck(cid) }
    }

    fun toggleMute() {
        muted = !muted
        scope.launch { runToggleMute(muted) }
    }

    fun toggleCamera() {
        val turningOn = camOff
        camOff = !turningOn
        cameraHint = null
        scope.launch { if (turningOn) publishCamera() else runToggleCamera(false) }
    }

    fun toggleSpeaker() {
        speaker = !speaker
        applyAudioRoute()
    }

    /** Puts the audio in call mode, on the speaker or the earpiece as [speaker] says. */
    fun applyAudioRoute() {
        val am = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = speaker
    }

    fun flipCamera() {
        val wasFront = frontCamera
        frontCamera = !wasFront
        com.melrazo.app.calls.flipCamera(wasFront)
    }

    fun startScreenShare(data: Intent) {
        scope.launch { runScreenShare(data) }
    }

    fun stopScreenShare() {
        scope.launch { runStopScreenShare() }
    }

    fun hasCameraPermission(): Boolean = appContext?.let {
        ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    } ?: false

    /** The camera permission was answered: publish the camera, or keep it off when refused. */
    fun onCameraPermissionResult(granted: Boolean) {
        if (!granted) {
            camOff = true
            return
        }
        scope.launch {
            CameraPublishRetry()()
            localVideoTrack = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
        }
    }

    fun initVideoRenderer(renderer: TextureViewRenderer) {
        room?.initVideoRenderer(renderer)
    }

    // ── ending ───────────────────────────────────────────────────────────────

    /** Ends a call whose media failed, telling the other members it failed rather than hung up. */
    fun endCallFailover(reason: String) {
        val cid = callId ?: return
        val peers = if (isGroupCall) groupMembers.map { it.handle } else listOfNotNull(peerHandle)
        scope.launch {
            for (p in peers.filter { it.lowercase() != myHandle }) {
                VaultSignalChannel.send("vault_call_$cid", "failover_end", buildJsonObject { put("to", p) })
            }
        }
        endCall(reason)
    }

    /**
     * Ends the call: tells the other side when this member hangs up (cancel before an answer,
     * bye after), records the end, leaves the room and the call's topic, then returns to Idle.
     */
    fun endCall(reason: String = "user_hangup", byLocalUser: Boolean = true) {
        val cid = callId ?: return
        if (state == CallState.Idle || state == CallState.Ended) return
        val peer = peerHandle
        val wasState = state
        val group = isGroupCall
        val r = room
        val role = if (direction == CallDirection.Outbound) "caller" else "callee"
        ev("end $reason (local=$byLocalUser)")
        state = CallState.Ended
        callControl.shouldHeartbeat = false
        room = null
        roomJob?.cancel()
        mediaJob?.cancel()
        CallRinger.stop()
        CallRinger.playEnded()
        VaultConnection.disconnectRemote(cid, false)
        scope.launch {
            if (byLocalUser && peer != null && !group) {
                if (wasState == CallState.Outgoing) {
                    sendInviteSignal(peer, "call:cancel", cid, reason)
                    notifyCallCancel(peer, cid, reason)
                } else {
                    sendByeSignal(cid, peer)
                    publishByeData(r, cid)
                }
            }
            if (group) endCallNotifyPeers(cid, byLocalUser)
            recordCallEnd(cid, reason, role)
            cleanup(null, cid, r)
            // The ended screen shows a moment; a call begun meanwhile is not reset.
            delay(1_200)
            if (callId == cid) reset()
        }
    }

    private fun reset() {
        callId = null
        peerHandle = null
        direction = null
        remoteVideoTracks = emptyMap()
        remoteShareTracks = emptyMap()
        localVideoTrack = null
        screenSharing = false
        cameraHint = null
        securityChip = null
        videoChip = null
        sfuRegion = null
        sfuLabel = null
        callKey = null
        pendingCallKeyEnv = null
        mediaReconnectInProgress = false
        state = CallState.Idle
    }

    // ── diagnostics ──────────────────────────────────────────────────────────

    /** Logs [msg] and adds it, with the time since launch, to this call's event log. */
    fun ev(msg: String) {
        Log.i(TAG, msg)
        synchronized(events) { events += "${SystemClock.elapsedRealtime() - launchedAtMs} $msg" }
    }

    fun snapshotEvents(): List<String> = synchronized(events) { events.toList() }

    /** The network kind (wifi, cellular, other or none) and the active network's id. */
    fun networkFingerprint(): String {
        val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "none"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        val type = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        return "$type:${cm.activeNetwork}"
    }

    /** Records stage [name] of call [cid] off the main thread, with whether the app was in the foreground. */
    fun stage(cid: String, name: String, extra: Map<String, JsonElement>) {
        val foreground = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        val sinceLaunchS = (SystemClock.elapsedRealtime() - launchedAtMs) / 1000
        scope.launch(Dispatchers.IO) {
            recordCallStage(cid, name, if (foreground) "foreground" else "background", sinceLaunchS, extra)
        }
    }
}

/** The handler of this member's invite topic: each invite signal goes to CallManager on Main. */
internal fun inviteSignalHandler(): suspend (String, JsonObject) -> Unit = { event, payload ->
    CallManager.handleInviteSignal(event, payload)
}
