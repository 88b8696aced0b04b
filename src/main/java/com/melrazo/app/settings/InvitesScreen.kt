/*
 * Shows a screen that lists signup invite rows from a Supabase REST table and lets the user
 * create, copy, share, text and revoke them. invitesLoad fetches the rows into three MutableState
 * holders for loading, rows and error, and InvitesScreen reads those holders to redraw. generate,
 * invitesRevoke and regenerateInvite each write to the table first and then call invitesLoad, so
 * the list always comes from a fresh fetch rather than a local patch. bucket sorts each row into
 * Active, Used, Expired or Revoked, and that bucket decides which section a card appears in and
 * which action pills InviteCard shows.
 */
package com.melrazo.app.settings

import com.melrazo.app.VaultConfig
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.InviteRow
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.net.uiMessage
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.vaultBackdrop
import com.melrazo.app.ui.theme.vaultCard
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Generate signup invite codes.
 */
@Composable
fun InvitesScreen(store: ChatStore, onBack: () -> Unit, hideTopBar: Boolean = false) {
    val palette = LocalVaultPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val invSubject = stringResource(R.string.invites_share_subject)
    val invChooser = stringResource(R.string.invites_share_chooser)
    // These four stay as MutableState objects instead of delegated vars because invitesLoad and
    // generate take the holders themselves and write through them, and every write triggers a
    // recomposition here.
    val invitesState = remember { mutableStateOf<List<InviteRow>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val generatingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val invites by invitesState
    val loading by loadingState
    // error is delegated so invitesRevoke can assign to it directly; the assignment still lands in
    // errorState, the same holder that invitesLoad writes to.
    var error by errorState
    // Section expand/collapse state. Active defaults open; inactive
    // buckets start collapsed.
    var activeOpen by remember { mutableStateOf(true) }
    // Unlike activeOpen, these three are passed whole to their section header items, and their
    // .value decides below whether the rows are emitted.
    val usedOpen = remember { mutableStateOf(false) }
    val expiredOpen = remember { mutableStateOf(false) }
    val revokedOpen = remember { mutableStateOf(false) }

    // Sets revoked to true only on the row whose id matches the PostgREST "eq." filter, then
    // reloads so the row moves to the Revoked bucket. invitesLoad catches its own errors, so this
    // catch only sees a failed update.
    suspend fun invitesRevoke(row: InviteRow) {
        try {
            SupabaseAPI.update("invites", mapOf("id" to "eq.${row.id}"), buildJsonObject {
                put("revoked", JsonPrimitive(true))
            })
            invitesLoad(loadingState, invitesState, errorState)
        } catch (e: Throwable) {
            error = uiMessage(e, "Revoke failed.")
        }
    }

    // Keyed on Unit, so the load runs once when the screen enters composition. loadingState starts
    // as true, so "Loading…" is visible until the first reply arrives.
    LaunchedEffect(Unit) { invitesLoad(loadingState, invitesState, errorState) }

    // bucket returns exactly one value per row, so each row lands in exactly one of these four
    // lists. bucket reads the current time, so an open row can move to Expired on a later
    // recomposition without a reload.
    val actives = invites.filter { bucket(it) == Bucket.Active }
    val useds = invites.filter { bucket(it) == Bucket.Used }
    val expireds = invites.filter { bucket(it) == Bucket.Expired }
    val revokeds = invites.filter { bucket(it) == Bucket.Revoked }

    Column(modifier = Modifier.fillMaxSize().vaultBackdrop(palette.tokens)) {
        // When hideTopBar is true, the back row and its divider are left out, and onBack is never
        // called from this screen.
        if (!hideTopBar) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(painterResource(R.drawable.lucide_chevron_left), contentDescription = stringResource(R.string.action_back), tint = palette.gold)
            }
            Spacer(Modifier.width(4.dp))
            Text(
                stringResource(R.string.invites_title),
                color = palette.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = palette.border)
        }

        // The list is grouped into collapsible buckets; section headers
        // give context without taking a full row of vertical space.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
        ) {
            // The generator item always comes first and gets the same shared holders, so a new
            // invite appears through the same reload path.
            item { InvitesScreenNewInviteItem(scope, store, generatingState, loadingState, invitesState, errorState) }

            // The error line sits above the rows and does not hide them, so a failed reload still
            // shows the last list that loaded.
            error?.let { msg -> item { Text(msg, color = palette.red, fontSize = 12.sp) } }

            // "Loading…" shows only while no rows are loaded yet, so a reload keeps the old rows
            // on screen. After a failed first load, both the error line and the empty text appear.
            if (loading && invites.isEmpty()) item { Text("Loading…", color = palette.primaryText, fontSize = 12.sp) }
            else if (!loading && invites.isEmpty()) item { Text(stringResource(R.string.invites_empty_body), color = palette.primaryText, fontSize = 12.sp) }

            // A section header and its rows are only emitted when the bucket has at least one row.
            if (actives.isNotEmpty()) {
                item {
                    CollapsibleSectionHeader(stringResource(R.string.invites_section_active), activeOpen) { activeOpen = !activeOpen }
                }
                if (activeOpen) {
                    items(actives.size, key = ActiveItemKey({ it.id }, actives), contentType = ActiveItemContentType({ null }, actives)) { idx ->
                        val row = actives[idx]
                        // Both callbacks capture this row. Revoke runs in the screen's coroutine
                        // scope, so it is cancelled if the screen leaves composition.
                        ActiveInviteItem(actives, store, context, invSubject, invChooser, scope, loadingState, invitesState, errorState, idx,
                            onTextContact = { textContact(context, inviteLink(row.code, store.myHandle), invChooser) },
                            onRevoke = { scope.launch { invitesRevoke(row) } },
                        )
                    }
                }
            }
            if (useds.isNotEmpty()) {
                item {
                    UsedSectionHeader(useds, usedOpen)
                }
                if (usedOpen.value) {
                    items(useds.size, key = UsedItemKey({ it.id }, useds), contentType = UsedItemContentType({ null }, useds)) { idx ->
                        val row = useds[idx]
                        // Used cards get copy and share actions only; passing null for text
                        // contact and revoke leaves those pills out.
                        InviteCard(
                            row = row,
                            bucket = Bucket.Used,
                            onCopyCode = { copy(context, row.code) },
                            onCopyLink = { copy(context, inviteLink(row.code, store.myHandle)) },
                            onShare = { share(context, inviteLink(row.code, store.myHandle), invSubject, invChooser) },
                            onTextContact = null,
                            onRevoke = null,
                        )
                    }
                }
            }
            if (expireds.isNotEmpty()) {
                item {
                    ExpiredSectionHeaderItem(expireds, expiredOpen)
                }
                if (expiredOpen.value) {
                    items(expireds.size, key = ExpiredItemKey({ it.id }, expireds), contentType = ExpiredItemContentType({ null }, expireds)) {
                        ExpiredInviteItem(expireds, context, store, it)
                    }
                }
            }
            if (revokeds.isNotEmpty()) {
                item {
                    RevokedSectionHeaderItem(revokeds, revokedOpen)
                }
                if (revokedOpen.value) {
                    items(revokeds.size, key = RevokedItemKey({ it.id }, revokeds), contentType = RevokedItemContentType({ null }, revokeds)) {
                        RevokedInviteItem(revokeds, context, store, it)
                    }
                }
            }
        }
    }
}

@Composable
internal fun CollapsibleSectionHeader(title: String, expanded: Boolean, onClick: () -> Unit) {
    val palette = LocalVaultPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(top = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the free width, which pushes the open/closed glyph to the
        // right edge.
        Text(
            title,
            color = palette.gold.copy(alpha = 0.8f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        Text(
            if (expanded) "⌄" else "›",
            color = palette.primaryText.copy(alpha = 0.45f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The checks run in a fixed order: revoked, then used up, then expired, otherwise active. For
 * example, revoked=true with uses 3 of 3 gives Revoked, and uses 3 of 3 with a past expiry gives
 * Used.
 */
internal fun bucket(inv: InviteRow): Bucket {
    if (inv.revoked == true) return Bucket.Revoked
    // A null uses counts as 0 and a null max_uses as 1. So a row with both null is Active, and a
    // row with uses=1 and no max is Used.
    val uses = inv.uses ?: 0
    val max = inv.max_uses ?: 1
    if (uses >= max) return Bucket.Used
    val exp = inv.expires_at
    if (!exp.isNullOrBlank()) {
        // An expires_at that fails to parse is treated like a missing one, so the row can still be
        // Active.
        val e = runCatching { OffsetDateTime.parse(exp) }.getOrNull()
        if (e != null && e.isBefore(OffsetDateTime.now())) return Bucket.Expired
    }
    return Bucket.Active
}

/**
 * Writes only through the holders it is given, so callers can pass either the screen's state or
 * throwaway holders. loading is set first and cleared in finally, whether the request succeeds or
 * fails.
 */
internal suspend fun invitesLoad(
    loadingState: MutableState<Boolean>,
    invitesState: MutableState<List<InviteRow>>,
    errorState: MutableState<String?>,
) {
    var loading by loadingState
    var invites by invitesState
    var error by errorState
    loading = true
    try {
        val response = HttpStatement(HttpRequestBuilder().apply {
            url("${VaultConfig.supabaseURL}/rest/v1/invites")
            // Fetches the ten columns that InviteRow uses, newest first, up to 200 rows. Rows past
            // the first 200 are never shown.
            parameter("select", "id,code,note,created_at,expires_at,max_uses,uses,revoked,used_by_handle,used_at")
            parameter("order", "created_at.desc")
            parameter("limit", 200.toString())
            // authedHeaders adds its headers to this builder before the method is set and the
            // request runs on the shared client.
            SupabaseAPI.authedHeaders(this)
            method = HttpMethod.Get
        }, SupabaseAPI.http).execute()
        SupabaseAPI.ensureOk(response)
        // On success the whole list is replaced and any earlier error is cleared. On failure the
        // previous list is kept and only the message changes.
        invites = response.body<List<InviteRow>>()
        error = null
    } catch (e: Throwable) {
        error = uiMessage(e, "Couldn't load invites.")
    } finally {
        loading = false
    }
}

/**
 * busy is the generating flag shared with the new-invite item. Rows and errors flow through the
 * same holders that invitesLoad uses.
 */
internal suspend fun generate(
    busy: MutableState<Boolean>,
    store: ChatStore,
    loadingState: MutableState<Boolean>,
    invitesState: MutableState<List<InviteRow>>,
    errorState: MutableState<String?>,
) {
    var generating by busy
    var error by errorState
    // Returns early while a generate is already running, so a second tap during a request does not
    // start another insert.
    if (generating) return
    generating = true
    try {
        val code = newInviteCode()
        val payload = buildJsonObject {
            put("code", JsonPrimitive(code))
            put("issued_by_handle", JsonPrimitive(store.myHandle))
        }
        val response = HttpStatement(HttpRequestBuilder().apply {
            url("${VaultConfig.supabaseURL}/rest/v1/invites")
            contentType(ContentType.Application.Json)
            // The body is a JSON array with one object, holding the code and this user's handle as
            // issuer.
            setBody(listOf(payload))
            SupabaseAPI.authedHeaders(this)
            // return=representation asks PostgREST to send back the inserted rows.
            header("Prefer", "return=representation")
            method = HttpMethod.Post
        }, SupabaseAPI.http).execute()
        SupabaseAPI.ensureOk(response)
        // The returned rows are decoded but thrown away; the screen instead gets the new invite
        // from the full reload on the next line.
        response.body<List<InviteRow>>()
        invitesLoad(loadingState, invitesState, errorState)
    } catch (e: Throwable) {
        error = uiMessage(e, "Generate failed.")
    } finally {
        // Runs in finally, so the flag is cleared after a failure too and the user can try again.
        generating = false
    }
}

// Opens the default messaging app with the invite text as the SMS body; the user
// picks the recipient. Falls back to the share sheet when no SMS app handles it.
private fun textContact(ctx: Context, message: String, title: String) {
    val send = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("smsto:")
        putExtra("sms_body", message)
        // NEW_TASK is set because ctx may not be an Activity, and starting an activity from a
        // context that is not an Activity requires that flag.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        ctx.startActivity(send)
    } catch (e: ActivityNotFoundException) {
        // Unlike share, the fallback sends only the text, with no subject.
        val fallback = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(
            Intent.createChooser(fallback, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

@Composable
internal fun InviteCard(
    row: InviteRow,
    bucket: Bucket,
    onCopyCode: () -> Unit,
    onCopyLink: () -> Unit,
    onShare: (() -> Unit)?,
    onTextContact: (() -> Unit)?,
    onRevoke: (() -> Unit)?,
    onRegenerate: (() -> Unit)? = null,
) {
    val palette = LocalVaultPalette.current
    val badgeOpen = stringResource(R.string.invites_badge_open)
    val badgeUsed = stringResource(R.string.invites_badge_used)
    val badgeRevoked = stringResource(R.string.invites_badge_revoked)
    val badgeExpired = stringResource(R.string.invites_badge_expired)
    val (badgeText, badgeColor) = when (bucket) {
        Bucket.Active -> badgeOpen to palette.yellow
        Bucket.Used -> badgeUsed to palette.gold
        Bucket.Expired -> badgeExpired to palette.red
        Bucket.Revoked -> badgeRevoked to palette.red
    }
    Column(modifier = Modifier.fillMaxWidth()
        .padding(vertical = 6.dp)
        .vaultCard(palette.tokens)
        .padding(12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                row.code,
                color = palette.gold,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(badgeColor.copy(alpha = 0.18f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                Text(
                    badgeText,
                    color = badgeColor,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The used-by line appears only for the Used bucket, and only when the handle is non-null
        // and not blank.
        if (bucket == Bucket.Used) row.used_by_handle?.takeIf { it.isNotBlank() }?.let { who ->
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.invites_used_by, who), color = palette.primaryText.copy(alpha = 0.7f), fontSize = 12.sp)
        }
        Spacer(Modifier.height(6.dp))
        // Uses the same null defaults as bucket, so the card shows "0/1" when both counts are
        // null. A created_at adds " · " plus the formatted time.
        val uses = row.uses ?: 0
        val max = row.max_uses ?: 1
        val issued = row.created_at?.let { " · ${formatTs(it)}" } ?: ""
        Text(
            "$uses/$max$issued",
            color = palette.primaryText.copy(alpha = 0.5f),
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Action pills laid out in a two-column grid; an odd leftover gets
        // an empty slot beside it so spacing stays consistent.
        val pills = buildList {
            add(Pill(stringResource(R.string.invites_action_copy_code), palette.gold, onCopyCode))
            add(Pill(stringResource(R.string.invites_action_copy_link), palette.gold, onCopyLink))
            if (onShare != null) add(Pill(stringResource(R.string.invites_action_share), palette.gold, onShare))
            if (onTextContact != null) add(Pill("TEXT CONTACT", palette.gold, onTextContact))
            if (onRevoke != null) add(Pill(stringResource(R.string.invites_action_revoke), palette.red, onRevoke))
            if (onRegenerate != null) add(Pill("REGENERATE", palette.gold, onRegenerate))
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Active cards have six pills, making three full rows; Used cards
            // have three, making two rows; Expired and Revoked have two, making one row.
            pills.chunked(2).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    row.forEach { pill ->
                        ActionPill(
                            label = pill.label,
                            color = pill.color,
                            onClick = pill.click,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // The spacer takes the second half of the row, so a lone pill stays half width
                    // instead of stretching across the whole row.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Holds one action button's label, color and click handler, in display order, until the grid lays
 * them out.
 */
private data class Pill(val label: String, val color: Color, val click: () -> Unit)

@Composable
private fun ActionPill(label: String, color: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    /**
     * RoundedCornerShape(50) means 50 percent, which gives fully round ends. Clipping before the
     * background and clickable keeps the tint and ripple inside that shape, and padding after
     * clickable makes the whole pill tappable. The minimum height is 44dp.
     */
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 44.dp)
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Single line so narrow (2-col) pills don't wrap onto two lines.
        Text(
            label,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

// Gives the invite a fresh code (the old one stops working) and returns the reloaded list.
internal suspend fun regenerateInvite(invite: InviteRow): List<InviteRow> {
    SupabaseAPI.update("invites", mapOf("id" to "eq.${invite.id}"), buildJsonObject { put("code", JsonPrimitive(newInviteCode())) })
    // These holders are local containers that nothing observes; they only collect invitesLoad's
    // output for the return value.
    val rows = mutableStateOf<List<InviteRow>>(emptyList())
    val error = mutableStateOf<String?>(null)
    invitesLoad(mutableStateOf(true), rows, error)
    error.value?.let { throw IllegalStateException(it) }
    return rows.value
}

private fun newInviteCode(): String {
    // The alphabet has 33 symbols, so an 8-character code has 33^8, about 1.4 trillion, possible
    // values.
    val alphabet = "ABCDEFGHIJKLMNPQRSTUVWXYZ23456789" // no 0/O/1
    val rng = SecureRandom()
    // Each character is picked on its own with nextInt(33), so every symbol is equally likely at
    // every position.
    return (1..8).map { alphabet[rng.nextInt(alphabet.length)] }.joinToString("")
}

internal fun inviteLink(code: String, handle: String): String {
    // The handle is trimmed, loses one leading "@" and is lowercased; for example, " @Ab_C "
    // becomes "ab_c". The code is inserted as is.
    val ref = handle.trim().removePrefix("@").lowercase()
    return "https://app.example/?signup=1&ref=$ref&code=$code"
}

internal fun copy(ctx: Context, value: String) {
    // If the service is not a ClipboardManager, the cast yields null and the copy silently does
    // nothing.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    cm?.setPrimaryClip(ClipData.newPlainText("VAULT invite", value))
}

/**
 * Always shows a chooser titled with title, with both subject and text set. Both intents carry
 * NEW_TASK for the same reason as in textContact.
 */
internal fun share(ctx: Context, shareText: String, subject: String, title: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, shareText)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    ctx.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

private fun formatTs(iso: String): String {
    return try {
        // Converts the timestamp to the device's time zone and shows the abbreviated month, the
        // day and a 24-hour time.
        val dt = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        val fmt = DateTimeFormatter.ofPattern("MMM d, HH:mm")
        fmt.format(dt)
    } catch (_: Throwable) { iso.take(10) }
}
