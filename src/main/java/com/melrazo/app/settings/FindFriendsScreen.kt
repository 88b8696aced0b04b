/*
 * Drives a contact-discovery screen. Once contacts permission is granted, it reads the phonebook
 * off the main thread and sends the phone hashes to the store for matching. It then splits the
 * results into matched accounts the user can request or accept, and unmatched contacts to invite.
 * All screen state lives in remembered Compose state inside FindFriendsScreen, and the row and
 * header helpers receive the shared state holders as parameters. A bottom bar copies one invite
 * link built from the user's own handle. The file also holds helpers for SHA-256 hex hashing,
 * E.164 normalization and picking a default region.
 */
package com.melrazo.app.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.melrazo.app.R
import com.melrazo.app.net.uiMessage
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.HandleMatchRow
import com.melrazo.app.chat.PhonebookEntry
import com.melrazo.app.chat.readPhonebookWithCandidates
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultButton
import com.melrazo.app.ui.theme.VaultIconButton
import com.melrazo.app.ui.theme.VaultIconTile
import com.melrazo.app.ui.theme.VaultPalette
import com.melrazo.app.ui.theme.vaultTextFieldColors
import com.melrazo.app.ui.theme.vaultAccentSurface
import com.melrazo.app.ui.theme.vaultCard
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composes the whole screen. store supplies the user's handle and the hash-discovery call, onBack
 * leaves the screen, and onOpenChat receives a handle when a matched row is opened.
 */
@Composable
fun FindFriendsScreen(
    store: ChatStore,
    onBack: () -> Unit,
    onOpenChat: (handle: String) -> Unit,
) {
    val p = LocalVaultPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Permission gate.
    var permGranted by remember {
        // Seeded from the current permission check when the composable first enters composition.
        // After that, only the launcher callback changes it, and each change re-keys the
        // LaunchedEffect that starts a scan.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // A denial sets permGranted to false, so the permission prompt stays on screen and the user
    // can tap Allow again.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> permGranted = granted }

    // Scan state
    var loading by remember { mutableStateOf(false) }
    // Kept as a MutableState object, not only a delegate, so the same holder can be handed to
    // HandleMatchItemContent and setFriendsError. The error delegate below reads and writes that
    // same value.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Stays empty until a scan reads the phonebook. Its emptiness both triggers the automatic scan
    // and selects the "no phone numbers" note.
    var contacts by remember { mutableStateOf<List<PhonebookEntry>>(emptyList()) }
    var matched by remember { mutableStateOf<List<HandleMatchRow>>(emptyList()) }

    // Per-user request / accept state.
    val acceptStates = remember { mutableStateMapOf<String, Boolean>() }
    // Keys are lowercased handles, matching the lookup in the actionable filter. A true entry
    // removes that row from the on-screen list.
    val requestSent = remember { mutableStateMapOf<String, Boolean>() }   // optimistic UI
    val acceptedHandles = remember { mutableStateMapOf<String, Boolean>() }

    // Invite selection state (multi-select invitees).
    val selected = remember { mutableStateMapOf<String, Boolean>() }
    // Raw text from the search field. It is trimmed before filtering, so a query of only spaces
    // shows every invitable contact.
    var searchQuery by remember { mutableStateOf("") }

    // Guarded by loading so that overlapping triggers never run two scans at once. contacts is
    // assigned before the discovery call, so the progress text first reads "Scanning 0 contacts…"
    // on a first scan and then the real count, for example "Scanning 240 contacts…", while
    // matching runs.
    suspend fun scanAndMatch() {
        if (loading) return
        loading = true
        error = null
        try {
            val list = withContext(Dispatchers.IO) { readPhonebook(context) }
            contacts = list
            val hashes = list.map { it.sha256Hex }
            // Each returned row may carry matched_hash, which ties it back to a phonebook hash. If
            // this call throws, contacts keeps the new list while matched keeps its previous
            // value.
            val rows = store.discoverByPhoneHashesWithMatchedHash(hashes)
            matched = rows
        } catch (e: Throwable) {
            error = uiMessage(e, "Scan failed. Please try again.")
        } finally {
            // Runs on success and on failure alike, so the screen always leaves the spinner state.
            loading = false
        }
    }

    // Runs on first composition and whenever permGranted flips. The empty check means a scan that
    // found contacts is not repeated just because permission was re-reported.
    LaunchedEffect(permGranted) {
        if (permGranted && contacts.isEmpty()) {
            scanAndMatch()
        }
    }

    // Stacks a fixed header bar and divider, then exactly one body: the permission prompt, the
    // spinner, or the results with the invite bar.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VaultIconButton(onClick = onBack, contentDescription = "Back") { FindFriendsBackIcon(p) }
            Spacer(Modifier.width(4.dp))
            Text(
                text = "Find friends",
                color = p.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = p.border)

        // Branch order matters: permission is checked before loading, so a scan in progress is
        // never shown while access is missing.
        if (!permGranted) {
            PermissionPrompt(
                onAllow = { launcher.launch(Manifest.permission.READ_CONTACTS) },
            )
        } else if (loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = p.gold, strokeWidth = 2.dp)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Scanning ${contacts.size} contacts…",
                        color = p.dimText,
                        fontSize = 12.sp,
                    )
                }
            }
        } else {
            // Only the results branch shows the error, so a failed scan's message appears after
            // loading returns to false.
            error?.let {
                Text(
                    text = it,
                    color = p.red,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(16.dp),
                )
            }

            // Lowercased once so that handle comparisons below ignore case, for example "Ana"
            // against "ana".
            val myHandle = store.myHandle.lowercase()
            // On-VAULT matches the user can still act on: skips the user's own
            // handle, handles already requested from this screen, and rows whose
            // state is anything other than none / pending.
            val actionable = matched.distinctBy { it.handle.lowercase() }.filter { row ->
                row.handle.lowercase() != myHandle &&
                    requestSent[row.handle.lowercase()] != true &&
                    (
                        row.state == null || row.state == "none" ||
                            row.state == "pending_in" || row.state == "pending_out"
                        )
            }
            // Rows without matched_hash are skipped. Such rows can still appear in the on-screen
            // section, but they exclude no contact from inviting.
            val matchedHashes = matched.mapNotNull { it.matched_hash }.toSet()
            // A contact is one name: any matched number keeps all its numbers out, and it is
            // listed once, under its first number.
            val matchedNames = contacts.filter { it.sha256Hex in matchedHashes }.map { it.displayName }.toSet()
            // Example: a contact named Ana has two numbers and one of them matched, so both of her
            // numbers leave the invite list. distinctBy on e164 also keeps the LazyColumn keys
            // below unique, because duplicate item keys make Compose throw.
            val invitable = contacts.filter { it.sha256Hex !in matchedHashes && it.displayName !in matchedNames }
                .distinctBy { it.displayName }.distinctBy { it.e164 }

            // Search filter — narrows the invite list to contacts whose
            // name or number contains the query (case-insensitive).
            // The on-VAULT section is not filtered.
            val visibleInvitable = remember(invitable, searchQuery) {
                // remember compares its keys with equals, and List equality is structural, so the
                // filter only reruns when the invitable contents or the query actually change.
                val q = searchQuery.trim()
                if (q.isEmpty()) invitable
                else {
                    val lower = q.lowercase()
                    // Example: the query "+1 (555)" gives the digits "1555". That matches a
                    // contact whose number digits contain "1555", even though the formatting
                    // differs.
                    val digits = q.filter { it.isDigit() }
                    invitable.filter { c ->
                        if (c.displayName.lowercase().contains(lower)) return@filter true
                        // A query with no digits can only match by name. This stops an empty digit
                        // string from matching every number.
                        if (digits.isNotEmpty() &&
                            c.e164.filter { ch -> ch.isDigit() }.contains(digits)
                        ) return@filter true
                        false
                    }
                }
            }

            // weight(1f) lets the list take only the space left over, so the invite bar below
            // stays pinned and visible.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
            ) {
                // ── Section A: on-VAULT (connect / open) ──
                if (actionable.isNotEmpty()) {
                    // The header receives the filtered list so it can show the count of actionable
                    // matches.
                    item { OnVaultHeader(actionable) }
                    // Keys are the original handles. The earlier distinctBy on lowercased handles
                    // guarantees these are unique too.
                    items(actionable.size, key = { actionable[it].handle }) {
                        // HandleMatchItemContent returns a function that is invoked here with the
                        // item scope and the index. The shared state maps, the store and the error
                        // holder go to it by reference.
                        HandleMatchItemContent(actionable, requestSent, acceptStates, scope, store, onOpenChat, errorState, acceptedHandles)(this, it)
                    }
                    item { Spacer(Modifier.height(12.dp)) }
                } else if (contacts.isNotEmpty()) {
                    // Shown when the scan read contacts but none of them is an account the user
                    // can still act on.
                    item { EveryoneMatchedNote(p) }
                }

                // ── Section B: invitable contacts (multi-select) ──
                if (invitable.isNotEmpty()) {
                    // Gets both lists: the full list sizes the title and the placeholder, and the
                    // visible list gives the "shown" count while a search is active.
                    item { InviteHeader(visibleInvitable, invitable, p, query = searchQuery) { searchQuery = it } }
                    if (visibleInvitable.isNotEmpty()) {
                        // Given only the visible contacts, so it works on what the search
                        // currently shows.
                        item { SelectAllRow(visibleInvitable, selected, p)(this) }
                    }
                    // e164 is unique here because of the distinctBy in invitable, which keeps
                    // these keys from colliding.
                    items(visibleInvitable.size, key = { visibleInvitable[it].e164 }) {
                        ContactItemContent(visibleInvitable, selected)(this, it)
                    }
                } else if (contacts.isNotEmpty()) {
                    // Shown when contacts exist but every one of them is already matched, so there
                    // is no one to invite.
                    item { InviteSectionHeader(p)(this) }
                }

                if (contacts.isEmpty()) {
                    // Covers both a phonebook with no usable entries and a scan that never filled
                    // contacts.
                    item { NoPhoneNumbersNote(p) }
                }
            }

            // ── Invite CTA: persistent bottom bar with a status banner;
            // the button copies an invite link for the user to share. ──
            val selectedCount = selected.count { it.value }
            // Read here because composition locals are only available in composable scope, not
            // inside the onClick lambda.
            val clipboard = LocalClipboardManager.current
            // A second scope tied to this composable, used only for the copy action, so it is
            // separate from the scan.
            val inviteScope = rememberCoroutineScope()
            // While true, it overrides the button label with the copied confirmation, and it
            // clears itself after 2400 ms.
            val copyConfirm = remember { mutableStateOf(false) }
            val copyBusy = remember { mutableStateOf(false) }
            // Holds the message text and an error flag. Only true renders in red; false or null
            // render as success. It is passed whole so the copy action can set it.
            val inviteMsgState = remember { mutableStateOf<Pair<String, Boolean?>?>(null) }
            var inviteMsg by inviteMsgState
            // Keyed on the message itself, so each new message restarts the 4000 ms timer, and a
            // null value leaves nothing to clear.
            LaunchedEffect(inviteMsg) {
                if (inviteMsg != null) {
                    delay(4000)
                    inviteMsg = null
                }
            }
            LaunchedEffect(copyConfirm.value) {
                if (copyConfirm.value) {
                    delay(2400)
                    copyConfirm.value = false
                }
            }
            // Build the personalised signup link client-side and copy it
            // to the clipboard; the user shares it manually.
            val inviteHandle = store.myHandle.trim().lowercase()
            // A blank handle drops the ref parameter entirely. Otherwise, " Ana " becomes the ref
            // value "ana".
            val inviteUrl = if (inviteHandle.isNotBlank())
                "https://invite.example/?signup=1&ref=$inviteHandle"
            else
                "https://invite.example/?signup=1"

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(p.bg)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Destructures the pair into the banner text and the nullable error flag.
                    inviteMsg?.let { (text, error) ->
                        val isError = error == true
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(
                                    if (isError) p.red.copy(alpha = 0.10f)
                                    else p.tokens.successPill,
                                )
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Icon(
                                painter = painterResource(
                                    if (isError) R.drawable.lucide_circle_alert else R.drawable.lucide_check,
                                ),
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = if (isError) p.red else p.tokens.success,
                            )
                            Text(
                                text = text,
                                color = if (isError) p.red else p.tokens.success,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                    // Single CTA — copies the personalised invite link to the
                    // clipboard. The link is the same regardless of which
                    // contacts were selected; the selection count only
                    // changes the labels.
                    val busy = copyBusy.value
                    // Priority runs confirmation, then busy, then count. With a count of 1 the
                    // label reads "Copy 1 invite link"; with 3 it reads "Copy 3 invite links".
                    val ctaLabel = when {
                        copyConfirm.value -> "Copied — paste in WhatsApp, Telegram, anywhere"
                        busy -> "Preparing invite…"
                        selectedCount == 0 -> "Copy my invite link"
                        else -> "Copy $selectedCount invite link${if (selectedCount == 1) "" else "s"}"
                    }
                    // Disables the button while copyBusy is set. The onClick handler also rechecks
                    // the state's current value, so a tap that lands before recomposition is
                    // ignored.
                    val ctaEnabled = !busy
                    Button(
                        onClick = {
                            if (copyBusy.value) return@Button
                            inviteScope.launch {
                                // Runs inside inviteScope with the link, the clipboard and every
                                // state holder it may update, including the selection map.
                                CopyInviteLinkAction(selectedCount, clipboard, inviteUrl, selected, copyBusy, copyConfirm, inviteMsgState)(this)
                            }
                        },
                        enabled = ctaEnabled,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = p.gold,
                            contentColor = Color.Black,
                        ),
                    ) {
                        Text(ctaLabel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Stateless card. onAllow is the only action, and the caller wires it to the permission launcher.
 */
@Composable
private fun PermissionPrompt(onAllow: () -> Unit) {
    val p = LocalVaultPalette.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .vaultCard(p.tokens, true)
            .padding(22.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        VaultIconTile {
            Icon(
                painter = painterResource(R.drawable.lucide_user_search),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = p.tokens.gold,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Find friends on VAULT",
            color = p.primaryText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "VAULT checks which contacts already have an account. " +
                "Phone numbers are hashed on this device; your address book " +
                "is never uploaded.",
            color = p.dimText,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(20.dp))
        VaultButton(label = "Allow contact access", onClick = onAllow, modifier = Modifier.fillMaxWidth()) {
            Icon(
                painter = painterResource(R.drawable.lucide_user_search),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

/**
 * Shared section title in the accent color at reduced alpha, with fixed top and bottom spacing.
 */
@Composable
internal fun SectionHeader(text: String) {
    val p = LocalVaultPalette.current
    Text(
        text = text,
        color = p.gold.copy(alpha = 0.8f),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
    )
}

/**
 * One matched account. state selects both the subtitle and the button: "pending_in" wires the
 * button to onAccept, and any other value wires it to onRequest. The button is disabled while
 * state is "pending_out" or accepting is true. Tapping anywhere else on the card calls onOpen.
 */
@Composable
internal fun OnVaultRow(
    handle: String,
    state: String,
    accepting: Boolean,
    onRequest: () -> Unit,
    onAccept: () -> Unit,
    onOpen: () -> Unit,
) {
    val p = LocalVaultPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .vaultCard(p.tokens)
            .clickable(onClick = onOpen)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(p.gold.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // Avatar letter. An empty handle yields an empty string, not a crash.
            Text(
                text = handle.take(1).uppercase(),
                color = p.gold,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "@$handle",
                color = p.primaryText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = when (state) {
                    "pending_out" -> "Request sent"
                    "pending_in" -> "Invited you to connect"
                    else -> "Tap Request to connect"
                },
                color = p.dimText,
                fontSize = 11.sp,
            )
        }
        // A disabled button drops the accent surface and uses the disabled colors, for example
        // when the row shows "Requested" or "Accepting".
        val enabled = state != "pending_out" && !accepting
        Button(
            onClick = if (state == "pending_in") onAccept else onRequest,
            modifier = Modifier
                .height(48.dp)
                .then(if (enabled) Modifier.vaultAccentSurface(p.tokens, 14f) else Modifier),
            enabled = enabled,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = p.tokens.selectionText,
                disabledContainerColor = p.gold.copy(alpha = 0.12f),
                disabledContentColor = p.gold,
            ),
        ) {
            Text(
                text = when {
                    // accepting is checked first, so an accept in progress shows "Accepting"
                    // whatever the state string is.
                    accepting -> "Accepting"
                    state == "pending_in" -> "Accept"
                    state == "pending_out" -> "Requested"
                    else -> "Request"
                },
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * One invitable contact. The whole card toggles selection through onClick, and selected changes
 * the card style, the icon and its content description.
 */
@Composable
internal fun ContactInviteRow(
    name: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val p = LocalVaultPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .vaultCard(p.tokens, selected = selected)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name.ifBlank { "(no name)" },
                color = p.primaryText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = subtitle,
                color = p.dimText,
                fontSize = 11.sp,
            )
        }
        Icon(
            painter = painterResource(
                if (selected) R.drawable.lucide_circle_check else R.drawable.lucide_circle_plus,
            ),
            contentDescription = if (selected) "Selected — tap to remove" else "Add to invite list",
            modifier = Modifier.size(26.dp),
            tint = if (selected) p.gold else p.gold.copy(alpha = 0.55f),
        )
    }
}

/** Header of the invite section, with the search that narrows it. */
@Composable
internal fun InviteHeader(
    visible: List<PhonebookEntry>,
    all: List<PhonebookEntry>,
    palette: VaultPalette,
    query: String,
    onQueryChange: (String) -> Unit,
) {
    Column {
        SectionHeader("INVITE TO VAULT — ${all.size}")
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search ${all.size} contacts", color = palette.dimText) },
            supportingText = if (query.isBlank()) null else { { Text("${visible.size} shown", color = palette.dimText) } },
            singleLine = true,
            colors = vaultTextFieldColors(palette.tokens),
        )
    }
}

/**
 * Writes the shared holder, so the results branch shows the message on its next recomposition.
 */
internal fun setFriendsError(errorState: MutableState<String?>, message: String) {
    errorState.value = message
}

/**
 * Read the device phonebook as contacts with their E.164 number, phone
 * hash and emails. Only the phone hashes are sent for matching.
 */
private fun readPhonebook(ctx: Context): List<PhonebookEntry> =
    readPhonebookWithCandidates(ctx)
        .map {
            // Copies only the four fields the screen uses from each candidate entry, keeping the
            // phonebook reader's order.
            PhonebookEntry(
                displayName = it.displayName,
                e164 = it.e164,
                sha256Hex = it.sha256Hex,
                emails = it.emails,
            )
        }

/**
 * Normalize a phone to E.164 with the platform formatter for [region].
 * Falls back to '+' and the digits when the input starts with '+' and
 * has 8-15 digits; anything else → null.
 */
private fun normalizeE164(raw: String, region: String): String? {
    // Blank input returns null before the platform formatter is tried.
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    // Any exception from the formatter is swallowed and the fallback runs. Because the lambda is
    // inline, the return inside it exits the whole function.
    runCatching {
        val us = PhoneNumberUtils.formatNumberToE164(trimmed, region)
        if (!us.isNullOrBlank()) return us
    }
    // Fallback: strip non-digits.
    val digits = trimmed.filter { it.isDigit() }
    // Example: "+12 345 678" has 8 digits and becomes "+12345678". "(555) 123" lacks a leading '+'
    // and yields null.
    if (trimmed.startsWith("+") && digits.length in 8..15) return "+$digits"
    return null
}

/**
 * Returns an uppercase two-letter region code for the formatter.
 */
private fun defaultRegion(ctx: Context): String {
    val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    // SIM country first; the network country only when the SIM country
    // is unavailable; "US" otherwise.
    val cc = tm?.simCountryIso?.uppercase()
        ?: tm?.networkCountryIso?.uppercase()
    // Any value that is not exactly two characters, blank included, also yields "US".
    return if (cc.isNullOrBlank() || cc.length != 2) "US" else cc
}

/**
 * Returns the lowercase hex SHA-256 digest of the UTF-8 bytes, always 64 characters long.
 */
private fun sha256Hex(input: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(input.toByteArray(Charsets.UTF_8))
    // Sized for two hex characters per byte, so the builder never has to grow.
    val sb = StringBuilder(digest.size * 2)
    for (b in digest) {
        // Byte.toInt sign-extends, so masking with 0xF after the shift keeps one nibble. For
        // example, byte -1 gives 15 for both nibbles, which appends "ff".
        sb.append("0123456789abcdef"[(b.toInt() ushr 4) and 0xF])
        sb.append("0123456789abcdef"[b.toInt() and 0xF])
    }
    return sb.toString()
}
