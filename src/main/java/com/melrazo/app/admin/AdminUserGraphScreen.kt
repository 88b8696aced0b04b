package com.melrazo.app.admin

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The graph page, shipped in the app's assets. */
private const val graphUrl = "file:///android_asset/admin_graph.html"

/**
 * The admin console's Graph tab: who invited whom and, when switched on, who has whom as a contact,
 * drawn by the graph page in a WebView. The page posts {"type":"ready"} once loaded and
 * {"type":"select","id":…} on a tap, which shows that member's card above the graph. [selfHandle]
 * marks the admin's own node.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AdminUserGraphScreen(selfHandle: String) {
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val nodes = remember { mutableStateOf(JsonArray(emptyList())) }
    val inviteEdges = remember { mutableStateOf(JsonArray(emptyList())) }
    val contactEdges = remember { mutableStateOf(JsonArray(emptyList())) }
    val members = remember { mutableStateOf(0) }
    val invites = remember { mutableStateOf(0) }
    val contacts = remember { mutableStateOf(0) }
    val defaultApplied = remember { mutableStateOf(false) }
    val showContacts = remember { mutableStateOf(false) }
    // Bumped whenever the page must draw again; the WebView's update block reads it.
    val nonce = remember { mutableStateOf(0) }
    val selected = remember { mutableStateOf<GraphSelectedNode?>(null) }
    val scope = rememberCoroutineScope()
    val load: suspend () -> Unit = {
        adminUserGraphLoad(
            error,
            loading,
            nodes,
            inviteEdges,
            contactEdges,
            members,
            invites,
            contacts,
            defaultApplied,
            showContacts,
            nonce,
        )
    }
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(AdminColors.bg)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${members.value} members · ${invites.value} invites · ${contacts.value} contacts",
                color = AdminColors.dim,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.weight(1f),
            )
            Text(
                if (showContacts.value) "CONTACTS ON" else "CONTACTS OFF",
                color = if (showContacts.value) AdminColors.gold else AdminColors.faint,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    // The toggle redraws from the edges already loaded; it fetches nothing.
                    .clickable {
                        showContacts.value = !showContacts.value
                        nonce.value++
                    }
                    .padding(6.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "↻",
                color = AdminColors.dim,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clickable { scope.launch { load() } }
                    .padding(6.dp),
            )
        }
        error.value?.let {
            Text(it, color = AdminColors.red, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp))
        }
        // A graph with no members has not loaded yet; a reload keeps the last one on screen.
        if (loading.value && members.value == 0) {
            Text("Loading…", color = AdminColors.faint, fontSize = 12.sp, modifier = Modifier.padding(14.dp))
        }
        selected.value?.let { n ->
            AdminCard(Modifier.padding(horizontal = 14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "@${n.id}",
                        color = AdminColors.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    StatusPill(n.status)
                    if (n.role == "admin") {
                        Spacer(Modifier.width(6.dp))
                        RoleBadge()
                    }
                }
                Text(
                    "invited ${n.invited} · contacts ${n.contacts}",
                    color = AdminColors.dim,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = GraphWebViewClient(graphUrl)
                    addJavascriptInterface(
                        GraphBridge { json ->
                            // A message that is not a JSON object is ignored.
                            val msg = runCatching { Json.parseToJsonElement(json).asObj() }.getOrNull()
                                ?: return@GraphBridge
                            // The bridge is called off the main thread, so state is written through post.
                            when (msg.str("type")) {
                                "ready" -> post { nonce.value++ }
                                "select" -> post {
                                    selected.value = graphSelectedNode(
                                        msg.strOr("id"),
                                        nodes.value,
                                        inviteEdges.value,
                                        contactEdges.value,
                                    )
                                }
                            }
                        },
                        "VaultGraph",
                    )
                    loadUrl(graphUrl)
                }
            },
            update = { wv ->
                // Reading nonce makes every load, toggle and "ready" draw the graph again.
                nonce.value
                val data = buildJsonObject {
                    put("self", selfHandle)
                    put("nodes", nodes.value)
                    put("invites", inviteEdges.value)
                    put("contacts", if (showContacts.value) contactEdges.value else JsonArray(emptyList()))
                }
                // render is not defined until the page has loaded; its "ready" draws again then.
                wv.evaluateJavascript("window.render && render($data)", null)
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
    }
}

/**
 * The tapped node with how many members it invited and how many contact edges touch it, either
 * way; null when the id is not in the graph.
 */
internal fun graphSelectedNode(
    id: String,
    nodes: JsonArray,
    inviteEdges: JsonArray,
    contactEdges: JsonArray,
): GraphSelectedNode? {
    val node = nodes.mapNotNull { it.asObj() }.firstOrNull { it.str("id") == id } ?: return null
    return GraphSelectedNode(
        id,
        inviteEdges.count { it.asObj()?.str("from") == id },
        contactEdges.count { e -> e.asObj()?.let { it.str("from") == id || it.str("to") == id } == true },
        node.strOr("role", "member"),
        node.strOr("status"),
    )
}

/**
 * Loads vault_admin_user_graph. The first good load picks whether contact edges show: only while
 * they are few enough to read.
 */
internal suspend fun adminUserGraphScreenLoad(
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    nodes: MutableState<JsonArray>,
    inviteEdges: MutableState<JsonArray>,
    contactEdges: MutableState<JsonArray>,
    members: MutableState<Int>,
    invites: MutableState<Int>,
    contacts: MutableState<Int>,
    defaultApplied: MutableState<Boolean>,
    showContacts: MutableState<Boolean>,
    nonce: MutableState<Int>,
) {
    loading.value = true
    try {
        val d = AdminApi.rpcObject("vault_admin_user_graph")
        // A refusal comes back as an error field, not an HTTP failure; the last graph stays under it.
        val code = d.str("error")
        if (!code.isNullOrEmpty()) {
            error.value = if (code == "not authorized") "Not authorized — admin role required." else code
        } else {
            nodes.value = d.arr("nodes") ?: JsonArray(emptyList())
            inviteEdges.value = d.arr("invite_edges") ?: JsonArray(emptyList())
            contactEdges.value = d.arr("contact_edges") ?: JsonArray(emptyList())
            members.value = nodes.value.size
            invites.value = inviteEdges.value.size
            contacts.value = contactEdges.value.size
            // Later loads keep whatever the admin switched to.
            if (!defaultApplied.value) {
                showContacts.value = contacts.value <= 300
                defaultApplied.value = true
            }
            error.value = null
            nonce.value++
        }
    } catch (e: Throwable) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        error.value = e.message ?: "Failed to load the graph"
    }
    loading.value = false
}
