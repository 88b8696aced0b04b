package com.melrazo.app.calls

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Remotely tunable call configuration: the SFU edge list, call timeouts,
 * signaling relays and failover flags are fetched through the client-config
 * RPC instead of being fixed in the app.
 *
 * Every value here has an in-code default; a failed [refresh] (offline, RPC
 * error, malformed response) keeps the current values. Server-supplied edges
 * and relays are validated before they are used.
 */
object CallConfig {

    @Serializable
    data class Edge(val region: String = "", val url: String = "", val label: String? = null)

    @Serializable
    data class Timeouts(
        val ring_ms: Long = 45_000,
        val connect_ms: Long = 30_000,
        val peer_gone_grace_ms: Long = 12_000,
        val probe_cap_ms: Long = 1_200,
        val peer_connection_ms: Long = 30_000,
        // Media-failover watchdog thresholds.
        val failover_silence_ms: Long = 7_000,
        val failover_budget_ms: Long = 15_000,
        val failover_hop_connect_ms: Long = 8_000,
        val peer_media_grace_ms: Long = 12_000,
        val follower_preactive_ceiling_ms: Long = 60_000,
    )

    @Serializable
    data class Failover(
        val enabled: Boolean = false,
        val single_driver: Boolean = false,
        val same_edge_stay: Boolean = false,
    )

    @Serializable
    data class ClientConfigResponse(
        val call_timeouts: Timeouts? = null,
        val call_edges: List<Edge>? = null,
        val signal_relays: List<String>? = null,
        val call_failover: Failover? = null,
    )

    /**
     * Fields are written one at a time during refresh, so a reader can see a mix of old and new
     * values.
     */
    @Volatile var failoverEnabled: Boolean = false
        private set
    @Volatile var failoverSingleDriver: Boolean = false
        private set
    @Volatile var failoverSameEdgeStay: Boolean = false
        private set

    @Volatile var loaded: Boolean = false
        private set

    // Exact relay URLs that a server-supplied relay list may contain; the setting vault.signal
    // (set for runs on this machine) adds that machine's relay.
    private val SIGNAL_RELAY_ALLOWLIST = setOfNotNull(
        "wss://signal.callhost.example/ws",
        "wss://app.callhost.example/signal/ws",
        System.getProperty("vault.signal"),
    )

    @Volatile var timeouts: Timeouts = Timeouts()
        private set
    @Volatile var edges: List<Edge> = listOf(
        Edge("ash", "https://livekit.callhost.example/", "🇺🇸 US"),
        Edge("yer", "https://livekit-yer.callhost.example/", "🇦🇲 AM"),
        Edge("kz", "https://livekit-kz.callhost.example/", "🇰🇿 KZ"),
        Edge("rs", "https://livekit-rs.callhost.example/", "🇷🇸 RS"),
    )
        private set

    /** Signaling relay list (WSS-only). */
    @Volatile var signalRelays: List<String> = listOf(
        "wss://signal.callhost.example/ws",
        "wss://app.callhost.example/signal/ws",
    )
        private set

    /**
     * The range is inclusive at both ends, so 10_000 passes for 10_000L..120_000L but 9_999 does
     * not.
     */
    private fun bounded(value: Long, fallback: Long, range: LongRange): Long =
        if (value in range) value else fallback

    private fun sanitized(raw: Timeouts): Timeouts {
        val d = Timeouts()
        return Timeouts(
            ring_ms = bounded(raw.ring_ms, d.ring_ms, 10_000L..120_000L),
            connect_ms = bounded(raw.connect_ms, d.connect_ms, 5_000L..60_000L),
            peer_gone_grace_ms = bounded(raw.peer_gone_grace_ms, d.peer_gone_grace_ms, 1_000L..60_000L),
            probe_cap_ms = bounded(raw.probe_cap_ms, d.probe_cap_ms, 250L..5_000L),
            peer_connection_ms = bounded(raw.peer_connection_ms, d.peer_connection_ms, 5_000L..60_000L),
            failover_silence_ms = bounded(raw.failover_silence_ms, d.failover_silence_ms, 1_000L..30_000L),
            failover_budget_ms = bounded(raw.failover_budget_ms, d.failover_budget_ms, 5_000L..120_000L),
            failover_hop_connect_ms = bounded(raw.failover_hop_connect_ms, d.failover_hop_connect_ms, 2_000L..30_000L),
            peer_media_grace_ms = bounded(raw.peer_media_grace_ms, d.peer_media_grace_ms, 1_000L..30_000L),
            follower_preactive_ceiling_ms = bounded(raw.follower_preactive_ceiling_ms, d.follower_preactive_ceiling_ms, 10_000L..180_000L),
        )
    }

    /** Shape-validate one server-supplied edge; malformed entries are dropped, not propagated. */
    private fun validEdge(edge: Edge): Boolean = runCatching {
        // Region is trimmed and lowercased first, so " ASH " is stored as "ash". Later duplicates
        // of a region are dropped, and the first one wins. Default empty fields fail here.
        edge.region.matches(Regex("^[a-z0-9_-]{1,24}$")) &&
            URI(edge.url).scheme == "https"
    }.getOrDefault(false)

    /** Accepts only wss relays that exactly match an allowlisted URL. */
    private fun validRelay(url: String): Boolean = runCatching {
        // A malformed URL throws here and the relay is rejected through getOrDefault.
        val u = URI(url)
        // Only the scheme compare is case-insensitive; the allowlist match stays exact.
        u.scheme.equals("wss", ignoreCase = true) && !u.host.isNullOrBlank() &&
            u.toString() in SIGNAL_RELAY_ALLOWLIST
    }.getOrDefault(false)

    /**
     * Pull the current config from the server, overwriting whichever fields
     * it provided. Returns true when the config was fetched and applied; on
     * any failure the current values are kept and false is returned.
     */
    suspend fun refresh(): Boolean = runCatching {
        val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_client_config") {
            contentType(ContentType.Application.Json)
            setBody(JsonObject(emptyMap()))
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(response)
        val body: ClientConfigResponse = response.body()
        // Each out-of-range field falls back to its in-code default, not to the previous value:
        // ring_ms 5_000 becomes 45_000 even if 60_000 was applied earlier.
        body.call_timeouts?.let { timeouts = sanitized(it) }
        body.call_edges?.let { raw ->
            val valid = raw
                .map { it.copy(region = it.region.trim().lowercase()) }
                .filter(::validEdge)
                .distinctBy { it.region }
            // An empty or fully invalid list leaves the current edges in place, so a bad payload
            // can never leave calls with no edge.
            if (valid.isNotEmpty()) edges = valid
        }
        body.signal_relays?.let { raw ->
            val valid = raw.map { it.trim() }.filter(::validRelay).distinct()
            // Same rule as edges: only a non-empty validated list replaces the current relays.
            if (valid.isNotEmpty()) signalRelays = valid
        }
        // Unlike the other fields, the failover flags are not kept when the response omits
        // call_failover; each falls back to false on every successful refresh.
        failoverEnabled = body.call_failover?.enabled ?: false
        failoverSingleDriver = body.call_failover?.single_driver ?: false
        failoverSameEdgeStay = body.call_failover?.same_edge_stay ?: false
        // Set only when the fetch and parse succeed; a failed refresh never clears it.
        loaded = true
        true
    }.getOrDefault(false)
}
