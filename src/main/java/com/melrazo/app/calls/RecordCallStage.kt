package com.melrazo.app.calls

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Call stage writer. Posts one stage event for call [cid] to the
 * "vault_call_stage" RPC.
 *
 * Fire-and-forget: a failed write is swallowed via [runCatching] and never
 * surfaced to the call flow.
 *
 * [appState] is passed in by the caller. The platform is always "android"
 * for this app. The net type is the leading segment of
 * [CallManager.networkFingerprint], up to the first ':'.
 */
internal suspend fun recordCallStage(cid: String, name: String, appState: String, sinceLaunchS: Long, extra: Map<String, JsonElement>) {
	runCatching {
		val detail = buildMap<String, JsonElement> {
			put("since_launch_s", JsonPrimitive(sinceLaunchS))
			// Added after since_launch_s, so a same-named key in extra replaces the computed
			// value.
			putAll(extra)
		}
		// p_net_type keeps the fingerprint before the first ':', for example "wifi:abc" gives
		// "wifi"; with no ':' the whole fingerprint is sent.
		val params = mapOf(
			"p_call_id" to JsonPrimitive(cid),
			"p_stage" to JsonPrimitive(name),
			"p_detail" to JsonObject(detail),
			"p_app_state" to JsonPrimitive(appState),
			"p_platform" to JsonPrimitive("android"),
			"p_net_type" to JsonPrimitive(CallManager.networkFingerprint().substringBefore(':')),
		)
		val response = SupabaseAPI.http.request("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_call_stage") {
			contentType(ContentType.Application.Json)
			setBody(JsonObject(params))
			SupabaseAPI.authedHeaders(this)
			method = HttpMethod.Post
		}
		// Anything this throws is caught by the outer runCatching and never reaches the caller.
		SupabaseAPI.ensureOk(response)
	}
}
