package com.melrazo.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrazo.app.R
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultTokens

import kotlinx.coroutines.launch

/**
 * Renders a structured message-card set: an optional header, one tile per card
 * and an optional footer.
 *
 * [onSend] returns true iff the send was accepted. A card whose action locks it
 * is marked as sent right away; a declined send unlocks it again so the card
 * can be retried.
 */
@Composable
fun MessageCardsView(
    cards: MessageCardSet,
    onSend: suspend (String) -> Boolean,
    modifier: Modifier = Modifier,
    expandable: Boolean = true,
) {
    val tk = LocalVaultPalette.current.tokens
    var lockedCards by remember { mutableStateOf<Set<String>>(emptySet()) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val header = cards.header
        // The header appears only when a title or subtitle has text, so an empty header adds no
        // block or gap.
        if (header != null && (!header.title.isNullOrEmpty() || !header.subtitle.isNullOrEmpty())) {
            Column(
                modifier = Modifier.padding(horizontal = 2.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                header.title?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = tk.text, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold)
                }
                header.subtitle?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = tk.text2, fontSize = 11.sp)
                }
            }
        }
        (cards.items ?: emptyList()).forEachIndexed { index, card ->
            val cardId = card.id?.takeIf { it.isNotEmpty() } ?: "card-$index"
            // A card without a non-empty id is keyed by its position as "card-<index>", so
            // reordering such cards moves a lock onto whichever card takes that slot. Cards that
            // share an id also share one lock.
            val locked = cardId in lockedCards
            MessageCardTile(
                card = card,
                locked = locked,
                expandable = expandable,
                onSend = { reply, locksCard ->
                    // Lock optimistically; the suspend onSend still decides
                    // accept/decline, and on a decline the lock is undone below
                    // so the card returns to its live state.
                    if (locksCard) lockedCards = lockedCards + cardId
                    scope.launch {
                        // A lock is only ever undone here, on a declined send. An accepted send
                        // keeps the card locked for as long as this view stays composed, and
                        // actions that don't lock never touch the set.
                        val accepted = onSend(reply)
                        if (!accepted && locksCard) {
                            lockedCards = lockedCards - cardId
                        }
                    }
                },
            )
        }
        // A null or empty footer adds nothing to the column, not even spacing.
        cards.footer?.takeIf { it.isNotEmpty() }?.let { footer ->
            Text(footer, modifier = Modifier.padding(horizontal = 2.dp),
                color = tk.text2, fontSize = 11.sp, lineHeight = 17.sp)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MessageCardTile(
    card: MessageCard,
    locked: Boolean,
    expandable: Boolean = true,
    onSend: (reply: String, locksCard: Boolean) -> Unit,
) {
    val tk = LocalVaultPalette.current.tokens
    // Keyed on card.id, so a new id at this position resets the open reason and any pending
    // confirmation. Cards with a null id keep their state when the card at the same position
    // changes.
    var explainOpen by remember(card.id) { mutableStateOf(false) }
    var pendingConfirm by remember(card.id) {
        mutableStateOf<MessageCardAction?>(null)
    }
    val shape = RoundedCornerShape(14.dp)

    // Closes any pending confirmation and sends the action's reply, if it has one.
    fun dispatch(action: MessageCardAction) {
        // This is cleared first so the dialog closes even when the action has no reply to send.
        pendingConfirm = null
        val send = action.send
        // An action with a null or empty send does nothing more: it sends nothing and never locks
        // the card.
        if (!send.isNullOrEmpty()) onSend(send, action.locksCard)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(tk.glass2)
            .border(1.dp, tk.edge, shape)
            .padding(horizontal = 13.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // Title + subtitle.
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The title is always drawn, even when it is null or empty, unlike the optional fields
            // below.
            Text(card.title ?: "", color = tk.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            card.subtitle?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = tk.text2, fontSize = 11.sp)
            }
        }
        // Quiet badges.
        val badges = card.badges ?: emptyList()
        // An empty FlowRow would still take one 9dp gap in the spaced column, so it is skipped
        // entirely.
        if (badges.isNotEmpty()) {
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                badges.forEach { CardBadge(it) }
            }
        }
        // Explanation.
        card.body?.takeIf { it.isNotEmpty() }?.let { body ->
            androidx.compose.material3.Text(
                body,
                color = tk.text.copy(alpha = 0.92f),
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
            )
        }
        // Label/value rows, shown verbatim.
        val rows = card.rows ?: emptyList()
        // This is skipped when there are no rows, for the same reason as the badges.
        if (rows.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                rows.forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The fixed 96dp label width lines values up across rows. The value takes
                        // all remaining width and wraps there.
                        Text(row.label ?: "", modifier = Modifier.width(96.dp),
                            color = tk.text2, fontSize = 11.5.sp)
                        Text(row.value ?: "", modifier = Modifier.weight(1f),
                            color = tk.text, fontSize = 11.5.sp)
                    }
                }
            }
        }
        // Decision annotation — verbatim, weight-equal, no verdict colour.
        card.decision?.let { decision ->
            val approve = decision.approve
            val decline = decision.decline
            if (!approve.isNullOrEmpty() || !decline.isNullOrEmpty()) {
                // The Min intrinsic height gives the row a definite height, so the 2dp rule's
                // fillMaxHeight matches the text column instead of stretching to the incoming
                // constraints.
                Row(
                    modifier = Modifier.height(androidx.compose.foundation.layout.IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(modifier = Modifier.width(2.dp).fillMaxHeight().background(tk.edge))
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (!approve.isNullOrEmpty()) DecisionLine("If you approve · ", approve)
                        if (!decline.isNullOrEmpty()) DecisionLine("If you decline · ", decline)
                    }
                }
            }
        }
        // Recommendation ribbon; tapping it reveals the reason when one is given.
        card.recommend?.let { rec ->
            if (!rec.label.isNullOrEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier.clickable(enabled = expandable && !rec.why.isNullOrEmpty()) {
                            explainOpen = !explainOpen
                        },
                    ) {
                        Text("Recommended: ${rec.label}", color = tk.gold,
                            fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                        if (!rec.why.isNullOrEmpty()) {
                            Icon(
                                painter = androidx.compose.ui.res.painterResource(
                                    if (explainOpen) R.drawable.lucide_chevron_down
                                    else R.drawable.lucide_chevron_right
                                ),
                                contentDescription = null, modifier = Modifier.size(12.dp), tint = tk.gold,
                            )
                        }
                    }
                    // An empty reason can't be reached here, because the toggle above stays
                    // disabled for it.
                    if (explainOpen && rec.why != null) {
                        Text(rec.why, color = tk.text2, fontSize = 11.5.sp, lineHeight = 17.sp)
                    }
                }
            }
        }
        // Actions.
        val actions = card.actions ?: emptyList()
        if (actions.isNotEmpty()) {
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Buttons are disabled once the card is locked, and also whenever the view isn't
                // expandable, which makes that mode read-only.
                actions.forEach { action ->
                    CardActionButton(action, disabled = locked || !expandable) { scheduled ->
                        if (!scheduled.confirm.isNullOrEmpty()) {
                            pendingConfirm = scheduled
                        } else {
                            dispatch(scheduled)
                        }
                    }
                }
            }
        }
        if (locked) {
            Text("Sent — see the reply below.", color = tk.text2,
                fontSize = 11.sp, fontStyle = FontStyle.Italic)
        }
    }

    // Confirmation dialog for actions that carry a confirm prompt.
    pendingConfirm?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingConfirm = null },
            confirmButton = {
                TextButton(onClick = { dispatch(action) }) {
                    // The confirm button repeats the action's own label instead of a generic "OK".
                    Text(action.label ?: "", color = tk.text, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingConfirm = null }) {
                    Text("Cancel", color = tk.text2)
                }
            },
            title = null,
            text = { Text(text = action.confirm ?: "", color = tk.text) },
            containerColor = LocalVaultPalette.current.surface,
        )
    }
}

@Composable
private fun CardBadge(badge: MessageCardBadge) {
    val tk = LocalVaultPalette.current.tokens
    val tone = toneFor(badge.tone, tk)
    Text(
        (badge.text ?: "").uppercase(),
        color = tone.ink,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.6.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(tone.fill)
            .padding(horizontal = 7.dp, vertical = 3.dp),
    )
}

/**
 * The match is case-insensitive, and lowercase() uses the invariant locale. A null or unknown tone
 * falls back to a neutral grey fill with secondary ink.
 */
fun toneFor(raw: String?, t: VaultTokens) = when (raw?.lowercase()) {
    "success" -> CardTone(t.successPill, t.success)
    "danger" -> CardTone(t.dangerPill, t.danger)
    "info" -> CardTone(t.info.copy(alpha = 0.14f), t.info)
    "warn" -> CardTone(t.goldPill, t.gold)
    else -> CardTone(t.text3.copy(alpha = 0.16f), t.text2)
}

@Composable
private fun DecisionLine(label: String, value: String) {
    val tk = LocalVaultPalette.current.tokens
    Text(
        buildAnnotatedString {
            // The label and value are styled separately so the prefix stays bold and muted while
            // the value carries the text colour at 85%.
            withStyle(SpanStyle(color = tk.text2, fontWeight = FontWeight.Bold)) { append(label) }
            withStyle(SpanStyle(color = tk.text.copy(alpha = 0.85f))) { append(value) }
        },
        fontSize = 11.5.sp, lineHeight = 17.sp,
    )
}

// --- actions ------------------------------------------------------------------

/**
 * A null or unrecognised style becomes SECONDARY, so a malformed action still renders as an
 * outlined button.
 */
private fun actionStyleFor(raw: String?): CardActionStyle = when (raw?.lowercase()) {
    "primary" -> CardActionStyle.PRIMARY
    "danger" -> CardActionStyle.DANGER
    "quiet" -> CardActionStyle.QUIET
    else -> CardActionStyle.SECONDARY
}

/**
 * SECONDARY and QUIET both have no fill. QUIET also drops the stroke below and uses 4dp horizontal
 * padding, so it reads as plain text.
 */
private fun CardActionStyle.fill(tk: VaultTokens): Color = when (this) {
    CardActionStyle.PRIMARY -> tk.goldFill          // the standard gold CTA fill
    CardActionStyle.DANGER -> tk.dangerPill
    CardActionStyle.SECONDARY, CardActionStyle.QUIET -> Color.Transparent
}

private fun CardActionStyle.ink(tk: VaultTokens): Color = when (this) {
    CardActionStyle.PRIMARY -> tk.textOnGold        // paired ink, not assumed white
    CardActionStyle.DANGER -> tk.danger
    CardActionStyle.SECONDARY -> tk.text
    CardActionStyle.QUIET -> tk.text2
}

private fun CardActionStyle.stroke(tk: VaultTokens): Color = when (this) {
    CardActionStyle.PRIMARY -> tk.goldFill
    CardActionStyle.DANGER -> tk.danger.copy(alpha = 0.35f)
    CardActionStyle.SECONDARY -> tk.edge
    CardActionStyle.QUIET -> Color.Transparent
}

@Composable
private fun CardActionButton(
    action: MessageCardAction,
    disabled: Boolean,
    onAction: (MessageCardAction) -> Unit,
) {
    val tk = LocalVaultPalette.current.tokens
    val style = actionStyleFor(action.style)
    val shape = RoundedCornerShape(9.dp)
    Text(
        action.label ?: "",
        color = style.ink(tk),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .alpha(if (disabled) 0.45f else 1f)
            .clip(shape)
            .background(style.fill(tk))
            .border(1.dp, style.stroke(tk), shape)
            .clickable(enabled = !disabled) { onAction(action) }
            .padding(horizontal = if (style == CardActionStyle.QUIET) 4.dp else 12.dp, vertical = 7.dp),
    )
}
