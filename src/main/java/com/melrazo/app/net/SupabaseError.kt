package com.melrazo.app.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A non-2xx Supabase response. [rawBody] is kept for logs/debug ONLY — never
 * construct a user-facing message from it. [message] is a precomputed,
 * member sentence (see `uiMessage` in SupabaseAPI.kt for the central mapping).
 * [toString] truncates [rawBody] to 400 characters.
 *
 * [isLocal] marks an error this client builds itself rather than one parsed
 * from a server response; its [message] is always the generic mapping for
 * [status], never derived from [rawBody].
 */
class SupabaseError(val status: Int, val rawBody: String, val isLocal: Boolean = false) : RuntimeException(
    if (isLocal) genericMessage(status) else humanMessage(status, rawBody),
) {
    /**
     * A 1,000-char body prints its first 400 characters followed by "… (1000 chars)".
     */
    override fun toString() =
        "SupabaseError $status: ${if (rawBody.length > 400) rawBody.take(400) + "… (${rawBody.length} chars)" else rawBody}"

    companion object {

        fun humanMessage(status: Int, body: String): String {
            // Auth failures always get the sign-in copy, whatever the body says.
            if (status == 401 || status == 403) return genericMessage(status)
            val trimmed = body.trim()
            // A parse failure or a non-object root yields null. A malformed "{" body then fails
            // the prose check below and gets the generic copy.
            val root: JsonObject? = runCatching {
                if (trimmed.startsWith("{")) Json.parseToJsonElement(trimmed) as? JsonObject else null
            }.getOrNull()
            if (root != null) {
                // A missing or non-primitive code becomes empty, which matches neither pattern.
                val code = (root["code"] as? JsonPrimitive)?.content?.trim().orEmpty()
                // SQLSTATE- and PostgREST-shaped codes stay hidden, except P0001.
                if ((Regex("^[0-9A-Z]{5}$").matches(code) || Regex("^PGRST[0-9]+$").matches(code))
                    && code != "P0001"
                ) {
                    return genericMessage(status)
                }
                // Surface the first non-empty string field from the body.
                for (key in listOf("message", "hint", "error_description", "msg", "error")) {
                    // Only string primitives count. Numbers, booleans and blank strings are
                    // skipped, so the next key is tried.
                    val text = (root[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
                    if (!text.isNullOrEmpty()) return text
                }
                // A JSON object with no usable field gets the status mapping, never raw JSON.
                return genericMessage(status)
            }
            // A short, JSON-structure-free string that looks like prose is the
            // server's own message; anything else is infrastructure noise.
            if (trimmed.isNotEmpty() && !trimmed.startsWith("<") && !trimmed.startsWith("{")
                && !trimmed.startsWith("[") && trimmed.length <= 160
            ) return trimmed
            // An HTML page, a JSON array or a line over 160 characters ends up here.
            return genericMessage(status)
        }

        /**
         * uiMessage passes 0 for IOException, so it shares the offline copy with timeout and
         * gateway statuses.
         */
        fun genericMessage(status: Int): String = when (status) {
            401, 403 -> "You're not signed in. Sign in and try again."
            429 -> "Too many attempts. Please wait a moment and try again."
            0, 408, 502, 503, 504 -> "Couldn't reach VAULT. Check your connection and try again."
            else -> "Something went wrong. Please try again."
        }
    }
}
