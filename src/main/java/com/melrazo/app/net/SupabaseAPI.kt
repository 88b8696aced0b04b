package com.melrazo.app.net

import com.melrazo.app.VaultConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The one place a caught error becomes text a member may see.
 *
 * - A cancellation ([CancellationException]) is rethrown, never converted
 *   to a message.
 * - A [MemberFacingException] surfaces its text as-is.
 * - [SupabaseError] surfaces its precomputed [SupabaseError.message]
 *   (already a member sentence built by `humanMessage`), or [fallback].
 * - An [IOException] within the first five links of the cause chain gets
 *   the generic offline copy, never `e.message`.
 * - Everything else surfaces [fallback], never `e.message`.
 */
fun uiMessage(e: Throwable, fallback: String = "Something went wrong. Please try again."): String {
    // Coroutine cancellation uses this exception type, so rethrowing keeps it propagating instead
    // of turning it into text.
    if (e is CancellationException) throw e
    if (e is MemberFacingException) return e.text
    if (e is SupabaseError) return e.message ?: fallback
    var current: Throwable? = e
    var depth = 0
    // The depth cap bounds the walk even for a cyclic cause chain. It checks e and up to four
    // causes; an IOException nested deeper falls through to fallback.
    while (current != null && depth < 5) {
        if (current is IOException) {
            // Status 0 maps to the offline copy.
            return SupabaseError.genericMessage(0)
        }
        current = current.cause
        depth++
    }
    return fallback
}

/**
 * Only 200–299 counts; a 304, for example, is not success.
 */
internal fun HttpStatusCode.isSuccess() = value in 200..299

/** A GoTrue token grant: the session JWT, its refresh token and the auth user. */
@Serializable
data class TokenResponse(
    val access_token: String,
    val refresh_token: String,
    val user: AuthUser? = null,
)

/** The Supabase client: auth grants, PostgREST tables and storage on [VaultConfig.supabaseURL]. */
object SupabaseAPI {
    val http = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; explicitNulls = false }) }
    }

    @Volatile private var bearerToken: String? = null

    fun setBearerToken(token: String?) { bearerToken = token }

    fun currentBearerToken(): String? = bearerToken

    /** apikey plus the session JWT (the anon key before sign-in). */
    fun authedHeaders(builder: HttpRequestBuilder) {
        builder.header("apikey", VaultConfig.supabaseAnonKey)
        builder.header("Authorization", "Bearer ${bearerToken ?: VaultConfig.supabaseAnonKey}")
    }

    @JvmName("authedHeadersOf")
    fun HttpRequestBuilder.authedHeaders() = authedHeaders(this)

    suspend fun ensureOk(response: HttpResponse) {
        if (!response.status.isSuccess()) throw SupabaseError(response.status.value, response.bodyAsText())
    }

    private suspend fun grant(type: String, body: JsonObject): TokenResponse {
        val r = http.post("${VaultConfig.supabaseURL}/auth/v1/token") {
            parameter("grant_type", type)
            contentType(ContentType.Application.Json); setBody(body); authedHeaders(this)
        }
        ensureOk(r)
        return r.body()
    }

    suspend fun signIn(email: String, password: String): TokenResponse =
        grant("password", buildJsonObject { put("email", email); put("password", password) })

    suspend fun refreshSession(refreshToken: String): TokenResponse =
        grant("refresh_token", buildJsonObject { put("refresh_token", refreshToken) })

    suspend fun exchangeMagiclinkToken(tokenHash: String): TokenResponse {
        val r = http.post("${VaultConfig.supabaseURL}/auth/v1/verify") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("type", "magiclink"); put("token_hash", tokenHash) })
            authedHeaders(this)
        }
        ensureOk(r)
        return r.body()
    }

    suspend fun signOut() {
        ensureOk(http.post("${VaultConfig.supabaseURL}/auth/v1/logout") { authedHeaders(this) })
    }

    suspend fun update(table: String, filters: Map<String, String>, patch: JsonObject) {
        val r = http.patch("${VaultConfig.supabaseURL}/rest/v1/$table") {
            for ((k, v) in filters) parameter(k, v)
            contentType(ContentType.Application.Json); setBody(patch); authedHeaders(this)
        }
        ensureOk(r)
    }

    suspend fun delete(table: String, filters: Map<String, String>) {
        val r = http.delete("${VaultConfig.supabaseURL}/rest/v1/$table") {
            for ((k, v) in filters) parameter(k, v)
            authedHeaders(this)
        }
        ensureOk(r)
    }

    /** A signed download address for [path] in [bucket], valid for [expiresIn] seconds. */
    suspend fun signedUrl(bucket: String, path: String, expiresIn: Int): String {
        val r = http.post("${VaultConfig.supabaseURL}/storage/v1/object/sign/$bucket/$path") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("expiresIn", expiresIn) })
            authedHeaders(this)
        }
        ensureOk(r)
        val signed = r.body<JsonObject>()["signedURL"]!!.jsonPrimitive.content
        return "${VaultConfig.supabaseURL}/storage/v1$signed"
    }
}
