/*
 * Stand-in for Supabase Storage (/storage/v1): objects kept in memory by "<bucket>/<path>".
 * Upload (POST, refused when the object exists or is larger than fileSizeLimit) and signed URLs:
 * POST /object/sign/<bucket>/<path> {expiresIn} answers {signedURL}, whose token alone (no headers)
 * fetches the object until it expires.
 */
package com.melrazo.stub.backend

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** A stored object: its bytes and the Content-Type it was uploaded with. */
class Blob(val bytes: ByteArray, val contentType: String)

/** The objects by "<bucket>/<path>" and the signed tokens that fetch them. */
class Storage {
    val objects = ConcurrentHashMap<String, Blob>()
    /** The largest object an upload may store, in bytes (Supabase's default file size limit). */
    var fileSizeLimit = 50L * 1024 * 1024
    /** Signed tokens: the object key each fetches and when it stops (epoch ms). */
    private val signed = ConcurrentHashMap<String, Pair<String, Long>>()

    /** POST /storage/v1/object/<key> (upload) or /object/sign/<key> (a signed URL), signed in. */
    internal fun handle(seg: List<String>, call: StubCall): JsonElement {
        call.uid
        if (seg.firstOrNull() != "object") fail(404, "not_found")
        val signing = seg.getOrNull(1) == "sign"
        val key = seg.drop(if (signing) 2 else 1).joinToString("/")
        if (signing) {
            if (!objects.containsKey(key)) fail(404, "not_found", "Object not found")
            val seconds = (call.body as? JsonObject)?.get("expiresIn")?.jsonPrimitive?.intOrNull
                ?: fail(400, "invalid_request", "expiresIn is required")
            val token = UUID.randomUUID().toString()
            signed[token] = key to System.currentTimeMillis() + seconds * 1000L
            return buildJsonObject { put("signedURL", "/object/sign/$key?token=$token") }
        }
        if (objects.containsKey(key)) fail(409, "Duplicate", "The resource already exists")
        if (call.bytes.size > fileSizeLimit) {
            fail(413, "Payload too large", "The object exceeded the maximum allowed size")
        }
        objects[key] = Blob(call.bytes, call.header("Content-Type") ?: "application/octet-stream")
        return buildJsonObject { put("Key", key) }
    }

    /** GET /storage/v1/object/sign/<key>?token=…: the object, if the token was made for it and is still valid. */
    internal fun download(key: String, token: String?): Blob {
        val (signedKey, until) = signed[token.orEmpty()] ?: fail(400, "InvalidJWT", "invalid signature")
        if (signedKey != key || until < System.currentTimeMillis()) fail(400, "InvalidJWT", "jwt expired")
        return objects[key] ?: fail(404, "not_found", "Object not found")
    }
}
