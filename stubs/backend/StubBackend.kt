/*
 * Stand-in for the app's Supabase-shaped backend, which can't be had here: one in-memory server,
 * started in-process by the tests and by the start. It serves what the app calls of GoTrue auth
 * (/auth/v1), PostgREST tables and RPCs (/rest/v1), edge functions (/functions/v1), storage
 * (/storage/v1) and the realtime socket, and answers from what it has stored. Every request must
 * carry the apikey and an Authorization bearer, whose JWT is checked.
 *
 * Start: `StubBackend.start()` returns http://127.0.0.1:<port> and sets the system property
 * vault.backend, which VaultConfig reads once: call it before the app's code first touches
 * VaultConfig (e.g. in a companion @BeforeClass). Under Robolectric it runs inside the test's
 * sandbox class loader, so tests share one server (and its state) per sandbox.
 *
 * Each area of the app has its own file (AuthEndpoints.kt, ChatEndpoints.kt, …) with one function
 * `fun StubBackend.<area>Endpoints()`, which start() calls once before serving. Inside it:
 *   rpc("name") { call -> … }        POST /rest/v1/rpc/name, body = call.body (the JSON arguments)
 *   function("name") { call -> … }   POST /functions/v1/name
 *   defaults["table"] = { row -> … } column defaults for inserts (else id uuid + created_at)
 *   policies["table"] = { uid, row -> … } row visibility (reads, writes, realtime), else all rows
 *   routes += { get("/x") { … } }    any other Ktor route (e.g. a websocket relay)
 * A handler answers a JsonElement (or null for 204) from stored state: `tables.rows("t")`,
 * `tables.insert("t", row)` (fires realtime), `call.uid` (the signed-in user or 401), and
 * `fail(status, code, message)` for an error. Codes a real server would e-mail or text go to
 * `sendCode(to, text)`; tests read them from [log].
 */
package com.melrazo.stub.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A handler of one RPC or function: its answer, or null for 204. */
typealias Handler = suspend (StubCall) -> JsonElement?

/** An error answer: [status] with a PostgREST/edge-function shaped JSON body. */
class StubError(val status: Int, val body: JsonObject) : RuntimeException(body.toString())

/** Ends the request with an error answer: [status] and {code, error, message}. */
fun fail(status: Int, code: String, message: String = code): Nothing =
    throw StubError(status, buildJsonObject {
        put("code", code)
        put("error", code)
        put("message", message)
    })

/** One request: who sent it (from the bearer JWT), its query, headers and body. */
class StubCall(val ktor: ApplicationCall, private val user: String?, val bytes: ByteArray) {
    val body: JsonElement by lazy {
        if (bytes.isEmpty()) JsonNull
        else runCatching { Json.parseToJsonElement(bytes.decodeToString()) }.getOrElse { JsonNull }
    }
    /** The signed-in user's id; a request with only the anon key is refused. */
    val uid: String get() = user ?: fail(401, "not_authenticated", "JWT required")
    /** The signed-in user's id, or null for the anon key. */
    val uidOrNull: String? get() = user
    val query get() = ktor.request.queryParameters
    fun header(name: String): String? = ktor.request.headers[name]
    /** A string argument of the JSON body, or null. */
    fun arg(name: String): String? =
        (body as? JsonObject)?.get(name)?.let { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }
}

/** The one server: its stores, the areas' handlers, and the start. */
object StubBackend {
    const val ANON_KEY = "YOUR_SUPABASE_ANON_KEY"
    /** The stores, and what each area registers. */
    val tables = TableStore(this)
    val auth = GoTrue()
    val storage = Storage()
    val realtime = Realtime(this)
    val rpcs = ConcurrentHashMap<String, Handler>()
    val functions = ConcurrentHashMap<String, Handler>()
    val defaults = ConcurrentHashMap<String, (JsonObject) -> JsonObject>()
    val policies = ConcurrentHashMap<String, (String?, JsonObject) -> Boolean>()
    val routes = CopyOnWriteArrayList<Route.() -> Unit>()
    /** What a real server would have e-mailed or texted, one line each: "to: text". */
    val log = CopyOnWriteArrayList<String>()

    private var server: EmbeddedServer<*, *>? = null
    private var base: String? = null

    /** Serves POST /rest/v1/rpc/[name]. */
    fun rpc(name: String, handler: Handler) { rpcs[name] = handler }

    /** Serves POST /functions/v1/[name]. */
    fun function(name: String, handler: Handler) { functions[name] = handler }

    /** Logs a code a real server would e-mail or text to [to]. */
    fun sendCode(to: String, text: String) {
        log += "$to: $text"
        println("[stub backend] to $to: $text")
    }

    /** Starts the server once per class loader; returns its base URL (also in vault.backend). */
    @Synchronized
    fun start(): String {
        base?.let { return it }
        coreEndpoints()
        authEndpoints()
        chatEndpoints()
        mediaEndpoints()
        aiEndpoints()
        settingsEndpoints()
        callsEndpoints()
        adminEndpoints()
        val s = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
            install(WebSockets)
            routing {
                webSocket("/realtime/v1/websocket") { realtime.serve(this) }
                routes.forEach { it() }
                route("/{path...}") { handle { dispatch(call) } }
            }
        }.start(wait = false)
        server = s
        val port = runBlocking { s.engine.resolvedConnectors().first().port }
        return "http://127.0.0.1:$port".also {
            base = it
            System.setProperty("vault.backend", it)
        }
    }

    /** Checks the request's keys, hands it to its area and answers JSON, 204 or the error. */
    private suspend fun dispatch(call: ApplicationCall) {
        val path = call.request.path()
        val method = call.request.httpMethod
        val bytes = call.receiveChannel().toByteArray()
        try {
            // A signed storage URL carries its own token instead of the headers.
            if (method == HttpMethod.Get && path.startsWith("/storage/v1/object/sign/")) {
                val obj = storage.download(
                    path.removePrefix("/storage/v1/object/sign/"),
                    call.request.queryParameters["token"],
                )
                return call.respondBytes(obj.bytes, ContentType.parse(obj.contentType))
            }
            if (call.request.headers["apikey"] != ANON_KEY) fail(401, "no_api_key", "No API key found in request")
            val bearer = call.request.headers["Authorization"]?.removePrefix("Bearer ")
                ?: fail(401, "no_authorization", "No Authorization header")
            // The anon key alone makes an anonymous call; any other bearer must be a valid JWT.
            val uid = if (bearer == ANON_KEY) null
            else auth.verify(bearer) ?: fail(401, "PGRST301", "JWT expired or invalid")
            val c = StubCall(call, uid, bytes)
            val seg = path.trim('/').split('/')
            val answer: JsonElement? = when {
                path.startsWith("/auth/v1/") -> auth.handle(seg.drop(2).joinToString("/"), c)
                path.startsWith("/rest/v1/rpc/") ->
                    (rpcs[seg[3]] ?: fail(404, "PGRST202", "Could not find the function ${seg[3]}"))(c)
                path.startsWith("/rest/v1/") -> tables.handle(seg[2], method, c)
                path.startsWith("/functions/v1/") ->
                    (functions[seg[2]] ?: fail(404, "NOT_FOUND", "Function not found"))(c)
                path.startsWith("/storage/v1/") -> storage.handle(seg.drop(2), c)
                else -> fail(404, "not_found", "No route $path")
            }
            when (answer) {
                null -> call.respondText("", status = HttpStatusCode.NoContent)
                else -> call.respondText(answer.toString(), ContentType.Application.Json)
            }
        } catch (e: StubError) {
            call.respondText(e.body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(e.status))
        }
    }
}
