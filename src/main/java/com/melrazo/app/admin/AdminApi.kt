/*
 * Sends authenticated requests to the Supabase REST endpoint at VaultConfig.supabaseURL. Database
 * functions are called by POST with the argument map as the JSON body, and table rows are read by
 * GET with query parameters. Every request adds SupabaseAPI.authedHeaders and passes through
 * SupabaseAPI.ensureOk before the body is decoded. The decoded JsonElement is then shaped by
 * coerceObject or coerceArray into the type the caller asked for.
 */
package com.melrazo.app.admin

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Thin authed wrapper over Supabase RPC calls and PostgREST table reads.
 *  Responses are checked via SupabaseAPI.ensureOk. Returns raw
 *  JsonObject/JsonArray so screens destructure freely. */
object AdminApi {
    /**
     * Evaluated once when the object is first initialized, so any later change to
     * VaultConfig.supabaseURL is not picked up.
     */
    private val BASE = VaultConfig.supabaseURL

    suspend fun rpcObject(name: String, args: Map<String, JsonElement> = emptyMap()): JsonObject {
        val r = SupabaseAPI.http.post("$BASE/rest/v1/rpc/$name") {
            contentType(ContentType.Application.Json)
            // An empty args map still sends an empty JSON object as the body.
            setBody(JsonObject(args))
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(r)
        return coerceObject(r.body<JsonElement>())
    }

    suspend fun rpcArray(name: String, args: Map<String, JsonElement> = emptyMap()): JsonArray {
        val r = SupabaseAPI.http.post("$BASE/rest/v1/rpc/$name") {
            contentType(ContentType.Application.Json)
            setBody(JsonObject(args))
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(r)
        return coerceArray(r.body<JsonElement>())
    }

    suspend fun selectArray(
        table: String,
        select: String = "*",
        filters: Map<String, String> = emptyMap(),
        order: String? = null,
        limit: Int? = null,
    ): JsonArray {
        val r = SupabaseAPI.http.get("$BASE/rest/v1/$table") {
            parameter("select", select)
            // Filter values are sent as written, so mapOf("id" to "eq.5") becomes id=eq.5 in the
            // query string.
            for ((k, v) in filters) parameter(k, v)
            if (order != null) parameter("order", order)
            if (limit != null) parameter("limit", limit.toString())
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(r)
        return coerceArray(r.body<JsonElement>())
    }

    /**
     * A one-row array [{"a":1}] yields {"a":1}, and any other rows are dropped; an empty array, a
     * non-object first item, a primitive or null yields an empty object.
     */
    fun coerceObject(el: JsonElement): JsonObject = when (el) {
        is JsonObject -> el
        is JsonArray -> el.firstOrNull() as? JsonObject ?: JsonObject(emptyMap())
        else -> JsonObject(emptyMap())
    }
    /**
     * A lone object becomes a one-element array, and primitives or null become an empty array, so
     * callers can always iterate the result.
     */
    fun coerceArray(el: JsonElement): JsonArray = when (el) {
        is JsonArray -> el
        is JsonObject -> JsonArray(listOf(el))
        else -> JsonArray(emptyList())
    }
}
