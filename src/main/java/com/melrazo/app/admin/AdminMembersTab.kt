/*
 * Renders the admin members tab: a search field and status filter pills above a lazy list of
 * member cards, plus a confirmation dialog for deletes. The member list, loading flag and error
 * message come in as parameters, and every change leaves through callbacks (reload, status update,
 * delete), so the tab itself holds only query text, the chosen filter and the member pending
 * deletion. Counts and the filtered list are recomputed from those inputs, and each card shows the
 * actions its status allows. Relative join times come from a tolerant ISO timestamp parser.
 */
package com.melrazo.app.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.vaultSelectionSurface
import kotlinx.coroutines.delay
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale

/**
 * Stateless toward the data source: the caller owns members, loading and message and must refresh
 * them after onUpdate or onDelete, for example through onReload.
 */
@Composable
fun MembersTab(
    members: List<AdminMember>,
    loading: Boolean,
    message: String?,
    myHandle: String,
    onReload: () -> Unit,
    onUpdate: (id: String, status: String) -> Unit,
    onDelete: (AdminMember) -> Unit
) {
    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf("all") }
    // The MutableState object itself is kept so it can be passed down to the item content, which
    // can write to it; any non-null value makes the delete dialog below appear.
    val confirmDeleteState = remember { mutableStateOf<AdminMember?>(null) }
    var confirmDelete by confirmDeleteState
    // Only statuses already present as keys are counted.
    val counts = remember(members) {
        // A linked map keeps insertion order, so the pills always appear as all, pending,
        // approved, blocked. For statuses [pending, approved, approved, suspended] this gives all
        // 4, pending 1, approved 2, blocked 0; the suspended member is counted only under all.
        linkedMapOf("all" to members.size, "pending" to 0, "approved" to 0, "blocked" to 0).also { map ->
            members.forEach { m -> map[m.status]?.let { map[m.status] = it + 1 } }
        }
    }
    // Recomputed only when the list, the query or the filter changes; the status filter is applied
    // first, then the text match.
    val filtered = remember(members, query, filter) {
        // Trimming and lowercasing with Locale.ROOT makes matching case-insensitive and avoids
        // locale-specific case rules.
        val q = query.trim().lowercase(Locale.ROOT)
        members.filter { m ->
            if (filter != "all" && m.status != filter) return@filter false
            if (q.isEmpty()) return@filter true
            "${m.handle} ${m.email ?: ""} ${m.phone ?: ""} ${m.referral ?: ""}".lowercase(Locale.ROOT).contains(q)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth().background(AdminColors.bg).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            MemberSearchField(query) { query = it }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each pill is labelled with its key and count, for example "PENDING (3)", and
                // tapping it sets that key as the filter.
                counts.forEach { (k, n) ->
                    val active = filter == k
                    FilterPill("${k.uppercase(Locale.ROOT)} ($n)", active) { filter = k }
                }
                // The reload pill is never shown as active and does not change the filter.
                FilterPill("↻", false) { onReload() }
            }
        }
        HorizontalDivider(color = AdminColors.borderSoft, thickness = 0.5.dp)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Loading and the error message can show together, and the error stays visible under
            // the list.
            if (loading) item { Text("Loading…", color = AdminColors.faint, fontSize = 12.sp, modifier = Modifier.padding(20.dp)) }
            if (message != null) item { Text(message, color = AdminColors.red, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp)) }
            // Also shown when members exist but none pass the current filter or query.
            if (!loading && filtered.isEmpty()) item { Text("No members. Tap ↻ to refresh.", color = AdminColors.faint, fontSize = 12.sp, modifier = Modifier.padding(20.dp)) }
            // Member ids must be unique, because LazyColumn rejects duplicate keys. Each card acts
            // on its member's id, which is what the console filters on.
            items(filtered.size, key = { filtered[it].id }) {
                MemberItemContent(filtered, myHandle, onUpdate, confirmDeleteState)(this, it)
            }
        }
    }

    // Both buttons and an outside dismiss clear the pending member; Delete calls onDelete before
    // clearing it, so the dialog closes whatever the outcome.
    confirmDelete?.let { m ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = { TextButton(onClick = { onDelete(m); confirmDelete = null }) { Text("Delete", color = AdminColors.red, fontWeight = FontWeight.Bold) } },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel", color = AdminColors.dim) } },
            title = { Text("Delete @${m.handle}?", fontWeight = FontWeight.Bold) },
            text = { Text("This cannot be undone.") },
            containerColor = AdminColors.surface,
            titleContentColor = AdminColors.text,
            textContentColor = AdminColors.dim
        )
    }
}

@Composable
private fun MemberSearchField(value: String, onValueChange: (String) -> Unit) {
    // The rounded background is drawn by the wrapping Box, and BasicTextField adds no decoration
    // of its own.
    Box(Modifier.fillMaxWidth().background(AdminColors.surface2, RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 9.dp)) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = AdminColors.text, fontSize = 13.sp),
            cursorBrush = SolidColor(AdminColors.gold),
            singleLine = true,
            decorationBox = { inner ->
                if (value.isEmpty()) Text("Search by handle, email, phone, referral…", color = AdminColors.faint, fontSize = 13.sp)
                inner()
            }
        )
    }
}

@Composable
private fun FilterPill(label: String, active: Boolean, onClick: () -> Unit) {
    // Active pills take their text colour and surface from the theme palette's selection tokens,
    // and inactive ones use the faint admin colour.
    val tokens = LocalVaultPalette.current.tokens
    val color = if (active) tokens.selectionText else AdminColors.faint
    val weight = if (active) FontWeight.Bold else FontWeight.Medium
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(50)).clickable { onClick() }
            .vaultSelectionSurface(tokens, active, 50f)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = color, fontSize = 11.sp, fontWeight = weight,
        letterSpacing = 0.4.sp
    )
}

@Composable
internal fun MemberCard(
    member: AdminMember, isSelf: Boolean,
    onApprove: () -> Unit, onSuspend: () -> Unit, onReinstate: () -> Unit, onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val status = member.status
    // The accent colours the ticket border and the proof band: green for approved, red for
    // blocked, and gold for pending or any other status.
    val ticketAccent = when (status) {
        "approved" -> AdminColors.green
        "blocked" -> AdminColors.red
        else -> AdminColors.gold
    }

    Column(
        modifier = modifier.adminTicket(ticketAccent, minHeight = 252.dp, radius = 20.dp).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                Modifier.size(38.dp).clip(CircleShape)
                    .background(Brush.linearGradient(listOf(AdminColors.gold.copy(alpha = 0.1f), AdminColors.gold.copy(alpha = 0.22f))))
                    .border(1.5.dp, AdminColors.gold.copy(alpha = 0.23f), CircleShape),
                contentAlignment = Alignment.Center
            ) { Text(member.handle.take(2).uppercase(Locale.ROOT), color = AdminColors.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("@${member.handle}", color = AdminColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    if (isSelf) Text("(you)", color = AdminColors.faint, fontSize = 9.sp, fontStyle = FontStyle.Italic)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    StatusPill(member.status)
                    if (member.role == "admin") RoleBadge()
                }
                // A single space stands in for a missing or empty email or phone, so each meta
                // line keeps its height.
                MemberMetaLine(member.email?.takeIf { it.isNotEmpty() } ?: " ")
                MemberMetaLine(member.phone?.takeIf { it.isNotEmpty() } ?: " ")
                MemberMetaLine(member.referral?.takeIf { it.isNotEmpty() }?.let { "Referred by $it" } ?: "Direct sign-up")
                MemberMetaLine("Joined ${formatRelative(member.created_at)}", faint = true)
            }
        }
        // Cards without an invite code fall back to a shortened id here; see MemberProofBand.
        MemberProofBand(member.invite_code, member.id, ticketAccent)
        Spacer(Modifier.weight(1f))
        // Pending shows Approve, approved shows Suspend except on your own card, and blocked shows
        // Reinstate. Delete appears on every card but yours, so a card with an unknown status
        // offers only Delete.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (status == "pending") ActionBtn("Approve", AdminColors.green, onApprove)
            if (status == "approved" && !isSelf) ActionBtn("Suspend", AdminColors.gold, onSuspend)
            if (status == "blocked") ActionBtn("Reinstate", AdminColors.green, onReinstate)
            if (!isSelf) ActionBtn("Delete", AdminColors.red, onDelete)
        }
    }
}

/**
 * Every meta line is clipped to one line with an ellipsis so long emails cannot change the card
 * height.
 */
@Composable
private fun MemberMetaLine(text: String?, faint: Boolean = false) {
    Text(
        text = text ?: " ",
        color = if (faint) AdminColors.faint else AdminColors.dim,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun MemberProofBand(inviteCode: String?, id: String, accent: Color) {
    val clipboard = LocalClipboardManager.current
    // Drives the temporary "COPIED ✓" label; the effect below clears it again.
    var copied by remember { mutableStateOf(false) }
    // Without an invite code, the first 8 id characters are shown instead.
    val code = inviteCode?.takeIf { it.isNotEmpty() } ?: id.take(8).uppercase(Locale.ROOT)
    // Based on the raw invite code, not on the displayed code, so the id fallback gets the MEMBER
    // label and no copy button.
    val hasCode = !inviteCode.isNullOrEmpty()

    // Keyed on copied, so the effect restarts whenever the flag changes. Setting it to true starts
    // a 1,500 ms wait and then clears it; a second tap while it is already true leaves the key
    // unchanged and starts no new wait.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1500L)
            copied = false
        }
    }

    // Fixed at 40 dp, with dividers at top and bottom and the weighted row filling the space
    // between them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(Brush.horizontalGradient(listOf(accent.copy(alpha = 0.1f), AdminColors.purple.copy(alpha = 0.1f)))),
    ) {
        HorizontalDivider(color = AdminColors.border)
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = if (hasCode) "CODE" else "MEMBER",
                color = AdminColors.faint,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 1.sp,
            )
            Text(
                text = code,
                color = accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 0.8.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (hasCode) {
                val justCopied = copied
                val tint = if (justCopied) AdminColors.green else accent
                Text(
                    if (justCopied) "COPIED ✓" else "COPY",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable {
                            // The clipboard receives the same code text that is displayed.
                            clipboard.setText(AnnotatedString(code))
                            copied = true
                        }
                        .background(tint.copy(alpha = 0.1f))
                        .border(1.dp, tint.copy(alpha = 0.5f), RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = tint,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                )
            }
        }
        HorizontalDivider(color = AdminColors.border)
    }
}

@Composable
private fun ActionBtn(label: String, color: Color, onClick: () -> Unit) {
    // Shared by all card actions: the label is tinted with the given colour over a 10% fill and a
    // 40% border, and the same rounded clip bounds the ripple.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable { onClick() }
            .background(color.copy(alpha = 0.1f))
            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp
    )
}

/**
 * Returns an empty string when the timestamp cannot be parsed, so the card then reads just "Joined
 * ". Times in the future give a negative difference and fall into "just now".
 */
private fun formatRelative(raw: String?): String {
    val epochMillis = parseInstant(raw) ?: return ""
    val now = System.currentTimeMillis()
    // The difference is in seconds as a Double; for example 7,200 s gives 2 after integer
    // truncation, shown as "2h ago".
    val diff = (now - epochMillis) / 1000.0
    return when {
        diff < 60 -> "just now"
        diff < 3600 -> "${(diff / 60).toInt()}m ago"
        diff < 86400 -> "${(diff / 3600).toInt()}h ago"
        // Thirty days is 2,592,000 seconds; anything older is shown as a medium date in the
        // device's default locale and time zone.
        diff < 86400 * 30 -> "${(diff / 86400).toInt()}d ago"
        else -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(epochMillis))
    }
}

/**
 * Tries three ISO-8601 forms in turn: an instant with Z, then a date-time with an offset such as
 * +02:00, then a date-time with no zone read as UTC. If all three fail, or the input is null or
 * blank, it returns null.
 */
private fun parseInstant(raw: String?): Long? {
    if (raw.isNullOrBlank()) return null
    return runCatching { Instant.parse(raw).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(raw).toInstant(ZoneOffset.UTC).toEpochMilli() }
        .getOrNull()
}
