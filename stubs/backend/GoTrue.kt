/*
 * Stand-in for Supabase's auth server (GoTrue, /auth/v1): users with password, refresh-token and
 * magic-link grants, and /logout. Access tokens are JWTs (HS256 over a secret made at start)
 * carrying sub and exp, which the app decodes; [verify] checks signature and expiry.
 */
package com.melrazo.stub.backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The auth users, their refresh tokens and magic links, and the JWTs signed for them. */
class GoTrue {
    /** An auth user; [password] is null for members who sign in by code. */
    class User(val id: String, val email: String, var password: String?)

    /** Users by id. */
    val users = ConcurrentHashMap<String, User>()
    /** Access-token lifetime in seconds. */
    var tokenSeconds = 3600L
    /** Refresh tokens and magic links, each to its user id. */
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val magicLinks = ConcurrentHashMap<String, String>()
    /** The HS256 key, made at start. */
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** A new user with a fresh id. */
    fun createUser(email: String, password: String? = null): User =
        User(UUID.randomUUID().toString(), email.lowercase(), password).also { users[it.id] = it }

    /** The user with [email], whatever its case. */
    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email == email.lowercase() }

    /** A one-time token_hash for POST /auth/v1/verify {type: magiclink}. */
    fun issueMagicLink(userId: String): String = token().also { magicLinks[it] = userId }

    /** A signed JWT for [userId] (sub, exp, role, email), valid for [seconds]. */
    fun accessToken(userId: String, seconds: Long = tokenSeconds): String {
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val exp = System.currentTimeMillis() / 1000 + seconds
        val body = b64.encodeToString(buildJsonObject {
            put("sub", userId)
            put("exp", exp)
            put("role", "authenticated")
            put("email", users[userId]?.email)
        }.toString().toByteArray())
        return "$head.$body.${sign("$head.$body")}"
    }

    /** The user id of a valid, unexpired access token, else null. */
    fun verify(jwt: String): String? {
        val parts = jwt.split('.')
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val claims = runCatching {
            Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
        }.getOrNull() ?: return null
        if (claims["exp"]!!.jsonPrimitive.long < System.currentTimeMillis() / 1000) return null
        return claims["sub"]!!.jsonPrimitive.content.takeIf { users.containsKey(it) }
    }

    /** A grant's answer: a fresh access token and a refresh token for [userId]. */
    fun session(userId: String): JsonObject {
        val refresh = token().also { refreshTokens[it] = userId }
        return buildJsonObject {
            put("access_token", accessToken(userId))
            put("token_type", "bearer")
            put("expires_in", tokenSeconds)
            put("refresh_token", refresh)
            put("user", userJson(users[userId]!!))
        }
    }

    /** The user object a session carries. */
    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id)
        put("email", u.email)
        put("aud", "authenticated")
    }

    /** POST /auth/v1/token (password or refresh_token grant), /verify (magic link) and /logout. */
    internal fun handle(path: String, call: StubCall): JsonElement? = when (path) {
        "token" -> when (call.query["grant_type"]) {
            "password" -> {
                val u = userByEmail(call.arg("email").orEmpty())
                if (u == null || u.password == null || u.password != call.arg("password")) {
                    fail(400, "invalid_grant", "Invalid login credentials")
                }
                session(u.id)
            }
            // A refresh token is used once: the grant replaces it.
            "refresh_token" -> session(
                refreshTokens.remove(call.arg("refresh_token").orEmpty())
                    ?: fail(400, "invalid_grant", "Invalid Refresh Token: Refresh Token Not Found"),
            )
            else -> fail(400, "unsupported_grant_type")
        }
        "verify" -> {
            if (call.arg("type") != "magiclink") fail(400, "validation_failed", "Verify requires a verification type")
            session(
                magicLinks.remove(call.arg("token_hash").orEmpty())
                    ?: fail(403, "otp_expired", "Email link is invalid or has expired"),
            )
        }
        "logout" -> {
            val uid = call.uid
            refreshTokens.values.removeIf { it == uid }
            null
        }
        else -> fail(404, "not_found")
    }

    /** A random url-safe token. */
    private fun token() = b64.encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })

    /** The JWT signature of [data]. */
    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return b64.encodeToString(mac.doFinal(data.toByteArray()))
    }
}
