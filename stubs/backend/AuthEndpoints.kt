/*
 * Stand-in backend endpoints for sign-in, sign-up, login-code edge functions and the account RPCs (issue 5).
 * Registered by StubBackend.start(); see the top of StubBackend.kt for how to add them.
 *
 * functions/v1/send-login-otp, signup-and-send-otp: a six-digit code, valid 10 minutes, goes to
 * the member's phone ("sms") or e-mail (the stand-in's log). verify-login-otp checks it (once) and
 * answers a magic-link token_hash for GoTrue's /auth/v1/verify. Members live in the `members`
 * table (auth_user_id = the GoTrue user); push tokens in `push_subscriptions`. Errors answer 400
 * {ok: false, error: <code>}.
 */
package com.melrazo.stub.backend

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/** A login code sent, and when it stops being valid (epoch ms). */
private class LoginCode(val code: String, val expiresAt: Long)

/** Codes by member handle; 10 minutes each, used once. */
private val loginCodes = ConcurrentHashMap<String, LoginCode>()

/** Ends an auth function with 400 {ok: false, error: [code]}. */
private fun refuse(code: String): Nothing = throw StubError(400, buildJsonObject {
    put("ok", false)
    put("error", code)
})

/** A column as text, or null. */
private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** A member row with its GoTrue user (used by sign-up, and by tests to seed members). */
fun StubBackend.createMember(
    handle: String,
    email: String = "$handle@example.com",
    phone: String? = null,
    role: String = "member",
    extra: JsonObject = JsonObject(emptyMap()),
): JsonObject {
    val user = auth.createUser(email)
    return tables.insert("members", JsonObject(extra + buildJsonObject {
        put("auth_user_id", user.id)
        put("handle", handle)
        put("role", role)
        put("email", user.email)
        put("phone", phone)
    }))
}

/** The member a login-code call names by phone or handle; no_account when none. */
private fun StubBackend.memberFor(call: StubCall): JsonObject {
    val phone = call.arg("phone")
    val handle = call.arg("handle")?.lowercase()
    return tables.rows("members")
        .firstOrNull { if (phone != null) it.text("phone") == phone else it.text("handle") == handle }
        ?: refuse("no_account")
}

/** Sends a fresh code to the member by SMS when it has a phone (unless e-mail is forced), else by e-mail. */
private fun StubBackend.sendLoginCode(member: JsonObject, forceChannel: String?): JsonObject {
    val handle = member.text("handle")!!
    val phone = member.text("phone")
    val sms = phone != null && forceChannel != "email"
    val to = if (sms) phone!! else member.text("email")!!
    val code = (SecureRandom().nextInt(900_000) + 100_000).toString()
    loginCodes[handle] = LoginCode(code, System.currentTimeMillis() + 10 * 60_000)
    sendCode(to, "Your VAULT code is $code")
    return buildJsonObject {
        put("ok", true)
        put("channel", if (sms) "sms" else "email")
        put("provider", "stub")
        put("hint", to.take(3) + "•••" + to.takeLast(4))
        put("handle", handle)
    }
}

/** Registers the login-code and sign-up functions and the push-device RPCs. */
fun StubBackend.authEndpoints() {
    // A fresh code to the member named by phone or handle.
    function("send-login-otp") { call -> sendLoginCode(memberFor(call), call.arg("force_channel")) }

    // A right, unexpired code is used up and answers a magic-link token for the session.
    function("verify-login-otp") { call ->
        val otp = call.arg("otp").orEmpty()
        if (!Regex("^[0-9]{6}$").matches(otp)) refuse("invalid_otp_format")
        val member = memberFor(call)
        val handle = member.text("handle")!!
        val sent = loginCodes[handle]
        if (sent == null || sent.code != otp || sent.expiresAt < System.currentTimeMillis()) refuse("otp_invalid")
        loginCodes.remove(handle)
        buildJsonObject {
            put("ok", true)
            put("handle", handle)
            put("token_hash", auth.issueMagicLink(member.text("auth_user_id")!!))
        }
    }

    // A new member, referred by an existing one, with unique handle, e-mail and phone.
    function("signup-and-send-otp") { call ->
        val handle = call.arg("handle").orEmpty()
        val email = call.arg("email").orEmpty()
        val phone = call.arg("phone")
        val referee = call.arg("referral").orEmpty().removePrefix("@")
        val members = tables.rows("members")
        if (!Regex("^[a-z0-9_]{3,20}$").matches(handle)) refuse("invalid_handle")
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) refuse("invalid_email")
        if (phone != null && !Regex("^\\+[0-9]{7,15}$").matches(phone)) refuse("invalid_phone")
        if (referee.isEmpty()) refuse("referral_required")
        if (members.none { it.text("handle") == referee }) refuse("referee_unavailable")
        if (members.any { it.text("handle") == handle }) refuse("handle_taken")
        if (members.any { it.text("email") == email }) refuse("email_taken")
        if (phone != null && members.any { it.text("phone") == phone }) refuse("phone_taken")
        val member = createMember(handle, email, phone, extra = buildJsonObject {
            put("first_name", call.arg("first_name"))
            put("last_name", call.arg("last_name"))
            put("country_code", call.arg("country_code"))
            put("referral", referee)
        })
        // The first code of a new account always goes by e-mail.
        sendLoginCode(member, "email")
    }

    // A push token belongs to one user: registering it moves it to the caller.
    rpc("register_fcm_device") { call ->
        val token = call.arg("p_token") ?: fail(400, "22023", "p_token is required")
        tables.delete("push_subscriptions") { it.text("token") == token }
        tables.insert("push_subscriptions", buildJsonObject {
            put("auth_user_id", call.uid)
            put("token", token)
            put("platform", call.arg("p_platform"))
            put("app_bundle", call.arg("p_app_bundle"))
        })
        null
    }

    // Tags the caller's token with its kind and device; answers whether it was theirs.
    rpc("vault_bind_push_device") { call ->
        val uid = call.uid
        val bound = tables.update(
            "push_subscriptions",
            { it.text("token") == call.arg("p_token") && it.text("auth_user_id") == uid },
            buildJsonObject {
                put("kind", call.arg("p_kind"))
                put("device_id", call.arg("p_device_id"))
            },
        )
        JsonPrimitive(bound.isNotEmpty())
    }

    // Drops the caller's token.
    rpc("unregister_fcm_device") { call ->
        val uid = call.uid
        tables.delete("push_subscriptions") {
            it.text("token") == call.arg("p_token") && it.text("auth_user_id") == uid
        }
        null
    }
}
