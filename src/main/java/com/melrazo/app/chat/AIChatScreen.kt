package com.melrazo.app.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultIconButton
import com.melrazo.app.ui.theme.vaultSelectionSurface
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A chat with an AI provider. [handle] is the provider's handle (its newest session opens, or a new
 * one) or the conversation of one of its sessions. Messages go through the chat's send path into
 * the session's conversation with the chosen model, thinking level and changed controls; the model
 * pill opens the model, thinking and control choices. [name] and [photoUrl] are the provider's, shown
 * in the top bar; [onBack] leaves the chat.
 */
@Composable
fun AIChatScreen(chat: ChatStore, handle: String, name: String, onBack: () -> Unit, photoUrl: String?) {
    val palette = LocalVaultPalette.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A session's conversation names its provider; anything else is the provider's own handle.
    val provider = chat.aiSessions.firstOrNull { it.conversation_id == handle }?.provider_handle ?: handle
    // The model state is kept per provider, the draft, reply and selection per conversation.
    var cid by remember(handle) { mutableStateOf(if (handle.startsWith("ai:")) handle else null) }
    val models = remember(provider) { mutableStateOf<List<ListableModel>>(emptyList()) }
    val selectedId = remember(provider) { mutableStateOf<String?>(null) }
    val confirmedId = remember(provider) { mutableStateOf<String?>(null) }
    val busy = remember(provider) { mutableStateOf(false) }
    val caps = remember(provider) { mutableStateOf<JsonObject?>(null) }
    val draft = remember(handle) { mutableStateOf("") }
    val replyTo = remember(handle) { mutableStateOf<Message?>(null) }
    val selectedIds = remember(handle) { mutableStateOf<Set<String>>(emptySet()) }
    val selectionMode = remember(handle) { mutableStateOf(false) }
    var optionsOpen by remember { mutableStateOf(false) }
    // Bumped on each local preference write, so the choices read back what was stored.
    var prefsRevision by remember { mutableIntStateOf(0) }

    LaunchedEffect(handle) {
        // Opened by the provider's handle: its newest unarchived session, or a new one when it has
        // none. A failure leaves no conversation, so the list stays empty and sending does nothing.
        if (cid == null) {
            cid = runCatching {
                chat.refreshAiSessions()
                chat.aiSessions
                    .filter { it.provider_handle == provider && it.archived != true }
                    .maxByOrNull { it.last_message_at ?: it.created_at }
                    ?.conversation_id
                    ?: chat.startAiSession(provider).conversation_id
            }.getOrNull()
        }
        // With no models loaded the pill stays hidden and the message goes without AI metadata.
        runCatching {
            models.value = loadAiModels(provider)
            confirmedId.value = resolveAiModel(provider)
            selectedId.value = confirmedId.value
        }
    }
    // A failed load leaves the messages already held.
    LaunchedEffect(cid) { cid?.let { runCatching { chat.loadByCid(it) } } }
    // The controls follow the confirmed model, not the one picked while its save is in flight.
    LaunchedEffect(confirmedId.value, models.value) {
        caps.value = models.value.firstOrNull { it.model_id == confirmedId.value }?.capabilities
    }

    val messages = cid?.let { chat.messagesByCid[it] }.orEmpty().filter { !it.isDeleted }
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).imePadding()) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(painterResource(R.drawable.lucide_chevron_left), "Back", tint = palette.gold)
            }
            AiProviderIcon(provider, name, Modifier.size(34.dp), photoUrl)
            Text(
                name,
                Modifier.weight(1f).padding(start = 8.dp),
                color = palette.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // No pill until the confirmed model is among the loaded ones.
            val label = models.value
                .firstOrNull { it.model_id == confirmedId.value }
                ?.let { it.model_label ?: it.model_id }
            label?.let { Chip(it, optionsOpen) { optionsOpen = !optionsOpen } }
        }

        if (optionsOpen) Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            // Read here so a preference write recomposes the choices below.
            prefsRevision
            val modelChoices = models.value.map {
                it.model_id to "${it.model_label ?: it.model_id} · ${it.credit_cost} cr" +
                    (it.badge?.let { b -> " · ${b.text}" } ?: "")
            }
            ChoiceRow("Model", modelChoices, selectedId.value) { id ->
                val model = models.value.first { it.model_id == id }
                // One save at a time; the pick shows at once and is undone if the server refuses it.
                if (busy.value || id == selectedId.value) return@ChoiceRow
                val prev = selectedId.value
                selectedId.value = id
                busy.value = true
                scope.launch { setModelPref(provider, model, prev, confirmedId, selectedId, busy) }
            }
            val levels = thinkingLevels(caps.value)
            if (levels.isNotEmpty()) {
                ChoiceRow(
                    "Thinking",
                    levels.map { it to it },
                    AiPrefsStore.effectiveThinking(ctx, caps.value, provider),
                ) {
                    AiPrefsStore.setThinking(ctx, provider, it)
                    prefsRevision++
                }
            }
            val modelId = confirmedId.value
            // Controls are kept per model, so none show until a model is confirmed; those outside the
            // canonical order are not shown.
            if (modelId != null) {
                for ((id, spec) in controlsMap(caps.value).entries.sortedBy { AiControlPref.order.indexOf(it.key) }) {
                    if (id !in AiControlPref.order) continue
                    ControlRow(id, spec, AiControlPref.effective(ctx, spec, provider, modelId, id)) { v ->
                        AiControlPref.set(ctx, provider, modelId, id, v)
                        prefsRevision++
                    }
                }
            }
        }

        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            val c = cid ?: return@LazyColumn
            val row = ChatMessageItemContent(
                items = messages,
                store = chat,
                cid = c,
                replyToState = replyTo,
                selectedIdsState = selectedIds,
                selectionModeState = selectionMode,
                aiProviderHandle = provider,
                ctx = ctx,
                aiCapsModelIdState = confirmedId,
                aiCapsState = caps,
                scope = scope,
                peer = null,
                allMessages = messages,
            )
            items(messages.size, key = { messages[it].id }) { idx -> row(this, idx) }
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ComposerField(draft, "Ask $name", Modifier.weight(1f))
            Spacer(Modifier.padding(start = 6.dp))
            VaultIconButton(
                {
                    val text = draft.value.trim()
                    val c = cid
                    if (text.isEmpty() || c == null) return@VaultIconButton
                    val replyId = replyTo.value?.id
                    draft.value = ""
                    replyTo.value = null
                    scope.launch {
                        sendMessage(null, chat, text, replyId, c, buildSendMeta(provider, ctx, confirmedId, caps))
                        // A failed send gives the text back, unless the member has begun another.
                        if (chat.getLastSendError() != null && draft.value.isEmpty()) draft.value = text
                        showLastSendError(chat, ctx)
                    }
                },
                "Send",
                circle = true,
            ) {
                Icon(painterResource(R.drawable.lucide_send), stringResource(R.string.action_send), tint = palette.gold)
            }
        }
    }
}

/** A small pill with [label], marked when [selected]; [onClick] toggles or picks it. */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    val palette = LocalVaultPalette.current
    Text(
        label,
        Modifier
            .vaultSelectionSurface(palette.tokens, selected, 12f)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (selected) palette.tokens.selectionText else palette.primaryText,
        fontSize = 12.sp,
    )
}

/** A title over one chip per choice (key to label); the chip of [selected] is marked. */
@Composable
private fun ChoiceRow(title: String, choices: List<Pair<String, String>>, selected: String?, onPick: (String) -> Unit) {
    val palette = LocalVaultPalette.current
    Text(title, Modifier.padding(top = 6.dp), color = palette.dimText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        choices.forEach { (key, label) -> Chip(label, key == selected) { onPick(key) } }
    }
}

/**
 * One generation control by its widget kind; a locked control shows its value only. [onChange]
 * gets the new value, or null when the member taps the default to revert to it.
 */
@Composable
private fun ControlRow(id: String, spec: ControlSpec, value: JsonElement?, onChange: (JsonElement?) -> Unit) {
    val palette = LocalVaultPalette.current
    val enabled = spec.locked != true
    val set: (JsonElement?) -> Unit = { if (enabled) onChange(it) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            aiControlTitle(id),
            Modifier.weight(1f).padding(top = 6.dp),
            color = palette.dimText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
        controlDefaultLabel(spec)?.let {
            Text("Default: $it", Modifier.clickable { set(null) }, color = palette.dimText, fontSize = 10.sp)
        }
    }
    when (spec.w) {
        "segmented" -> {
            val keys = spec.opts.orEmpty().map { ctrlOptKey(it) to ctrlOptKey(it) }
            ChoiceRow("", keys, ctrlOptKey(value)) { k -> set(spec.opts.orEmpty().first { ctrlOptKey(it) == k }) }
        }
        "multi" -> {
            val on = (value as? JsonArray).orEmpty().map { ctrlOptKey(it) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                spec.opts.orEmpty().forEach { o ->
                    val k = ctrlOptKey(o)
                    // A tap flips this option; the stored array keeps the options' own order.
                    Chip(k, k in on) {
                        val next = if (k in on) on - k else on + k
                        set(JsonArray(spec.opts.orEmpty().filter { ctrlOptKey(it) in next }))
                    }
                }
            }
        }
        "toggle" -> Switch(ctrlAsBool(value) == true, { set(JsonPrimitive(it)) }, enabled = enabled)
        "slider" -> Row(verticalAlignment = Alignment.CenterVertically) {
            val v = ctrlAsDouble(value) ?: spec.min ?: 0.0
            Slider(
                v.toFloat(),
                { set(JsonPrimitive(snapControlValue(spec, it.toDouble()))) },
                Modifier.weight(1f),
                enabled = enabled,
                valueRange = controlBounds(spec).run { start.toFloat()..endInclusive.toFloat() },
            )
            Text(controlDisplayValue(spec, v), color = palette.primaryText, fontSize = 12.sp)
        }
        "dual" -> {
            // With no stored pair the range spans from the minimum to the maximum (or at least 1).
            val a = ctrlAsDouble((value as? JsonArray)?.getOrNull(0)) ?: spec.min ?: 0.0
            val b = ctrlAsDouble((value as? JsonArray)?.getOrNull(1)) ?: spec.max ?: maxOf(a, 1.0)
            RangeSlider(
                a.toFloat()..b.toFloat(),
                { r ->
                    val start = JsonPrimitive(snapControlValue(spec, r.start.toDouble()))
                    val end = JsonPrimitive(snapControlValue(spec, r.endInclusive.toDouble()))
                    set(JsonArray(listOf(start, end)))
                },
                enabled = enabled,
                valueRange = controlBounds(spec).run { start.toFloat()..endInclusive.toFloat() },
            )
        }
    }
}
