/*
 * Shows a feed of activity entries fetched from ChatStore, with a delete button on each row and a
 * confirmed clear-all. ActivityLogScreen owns three pieces of state: a loading flag, the item list
 * and an error text. It hands the same MutableState objects to refresh and the other helpers, so
 * any of them can update the screen. The first composition triggers one refresh. Clear-all empties
 * the list locally, asks the store to clear, and reloads if that throws. ActivityRow draws one
 * entry, with iconFor choosing its icon and colour and relativeTime turning its timestamp into a
 * short age label.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.net.uiMessage
import com.melrazo.app.ui.theme.VaultPalette
import com.melrazo.app.ui.theme.LocalVaultPalette
import kotlinx.coroutines.launch
import java.time.OffsetDateTime

/**
 * Unified Activity Log — combines calls, AI usage, and credit
 * changes into one feed.
 *
 * Payment history lives in the Payments tab, so this stays focused on
 * engagement + ledger.
 */
@Composable
fun ActivityLogScreen(
    store: ChatStore,
    onBack: () -> Unit,
) {
    val palette = LocalVaultPalette.current
    val scope = rememberCoroutineScope()

    // The states are kept as MutableState objects, not only as delegated values, because refresh
    // and the other helpers take the objects themselves and write into them.
    val loadingState = remember { mutableStateOf(true) }
    val itemsState = remember { mutableStateOf<List<ChatStore.ActivityItem>>(emptyList()) }
    val errState = remember { mutableStateOf<String?>(null) }
    val loading by loadingState
    val items by itemsState
    val err by errState
    var showClearDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once when the screen enters composition rather than on every
    // recomposition, and it is cancelled if the screen leaves first.
    LaunchedEffect(Unit) {
        refresh(store, loadingState, itemsState, errState)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "ACTIVITY",
                color = palette.primaryText.copy(alpha = 0.5f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp,
            )
            Spacer(Modifier.weight(1f))
            // Clear all is offered only when rows exist, so the confirmation dialog can't be
            // opened on an empty feed.
            if (items.isNotEmpty()) {
                TextButton(onClick = { showClearDialog = true }) {
                    Text(
                        "Clear all",
                        color = palette.gold,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // The loading text appears only while the list is empty; during a reload with rows already
        // present the old rows stay visible instead of being replaced by a placeholder.
        if (loading && items.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) {
                Text(
                    "Loading activity…",
                    color = palette.primaryText.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                )
            }
        } else if (items.isNotEmpty()) {
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Lazy-list keys must be unique across the list; joining kind and item_id, for
                // example "call" and "7" into "call_7", keeps rows of different kinds apart when
                // they share an id.
                items(
                    items.size,
                    key = ItemKey(items) { it.kind + "_" + it.item_id },
                    contentType = ItemContentType(items) { it.kind },
                ) { ActivityLogItemContent(items, scope, store, palette, itemsState, loadingState, errState)(this, it) }
            }
        } else {
            // Reached both when loading finished with no rows and when a failed load left the list
            // empty, in which case the error text shows beneath this message.
            Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) {
                Text(
                    "No activity yet. Calls, AI usage, and credit changes " +
                        "will appear here.",
                    color = palette.primaryText.copy(alpha = 0.55f),
                    fontSize = 13.sp,
                )
            }
        }

        // An error takes the place of the usage hint rather than stacking with it, and it stays
        // until a later refresh succeeds and clears it.
        if (err != null) {
            Text(
                text = err!!,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = palette.red,
                fontSize = 11.sp,
            )
        } else {
            Text(
                "Tap the trash icon on any row to delete. Clear all wipes the list. " +
                    "Payment history stays in the Payments tab.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = palette.primaryText.copy(alpha = 0.45f),
                fontSize = 11.sp,
            )
        }
    }

    // Dismissing by tapping outside or by Cancel only closes the dialog; nothing is deleted on
    // those paths.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            containerColor = palette.surface,
            title = {
                Text("Clear all activity?")
            },
            text = {
                Text(
                    "This removes every call, AI request, and credit " +
                        "spend record from your account. Payment history " +
                        "stays untouched.",
                    fontSize = 12.sp,
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        showClearDialog = false
                        // The feed is emptied locally before the call, so the rows disappear at
                        // once; the reload then shows whatever the store returns.
                        itemsState.value = emptyList()
                        scope.launch {
                            // If clearing throws, the feed is reloaded, so the locally emptied
                            // list is replaced by whatever the store still holds instead of
                            // falsely showing nothing.
                            try {
                                clearActivityLog(store, loadingState, itemsState, errState)
                            } catch (_: Throwable) {
                                refresh(store, loadingState, itemsState, errState)
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.red,
                    ),
                ) { Text("Clear all") }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) {
                    Text("Cancel")
                }
            },
        )
    }
}

/**
 * Single row: tap the trailing delete icon to clear the row.
 */
@Composable
internal fun ActivityRow(
    item: ChatStore.ActivityItem,
    onDelete: () -> Unit,
) {
    val palette = LocalVaultPalette.current
    // The drawable id and tint come back together, so the circular background and the glyph always
    // share one colour.
    val (iconRes, iconTint) = iconFor(item, palette)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(iconTint.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                tint = iconTint,
                modifier = Modifier.size(16.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.title,
                color = palette.primaryText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // Null and blank subtitles both skip the second line, leaving the title alone in the
            // column.
            item.subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = palette.primaryText.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(6.dp))
        Column(horizontalAlignment = Alignment.End) {
            // Zero and positive amounts get a plus sign and the success colour; negatives already
            // carry their minus sign, so 5 shows "+5", 0 shows "+0" and -3 shows "-3" in red.
            item.amount?.let { amt ->
                Text(
                    text = if (amt >= 0) "+$amt" else "$amt",
                    color = if (amt >= 0) palette.tokens.success else palette.red,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The age label is computed during composition, so it only advances when the row
            // recomposes, not on a timer.
            Text(
                relativeTime(item.occurred_at),
                color = palette.primaryText.copy(alpha = 0.45f),
                fontSize = 10.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        IconButton(onClick = onDelete, modifier = Modifier.size(28.dp)) {
            Icon(
                painter = painterResource(R.drawable.lucide_trash_2),
                contentDescription = "Delete",
                tint = palette.primaryText.copy(alpha = 0.4f),
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

/**
 * Any icon_key other than the four listed, including an empty one, falls back to the same sparkles
 * icon and gold tint as "ai", so every row gets an icon.
 */
private fun iconFor(item: ChatStore.ActivityItem, palette: VaultPalette): Pair<Int, Color> =
    when (item.icon_key) {
        "credit" -> R.drawable.lucide_credit_card to palette.tokens.success
        "call_audio" -> R.drawable.lucide_phone to palette.tokens.info
        "call_video" -> R.drawable.lucide_video to palette.tokens.info
        "ai" -> R.drawable.lucide_sparkles to palette.gold
        else -> R.drawable.lucide_sparkles to palette.gold
    }

/**
 * Parses an ISO-8601 timestamp with offset and reports the age in the largest unit whose threshold
 * it has passed; integer division truncates, so 5400 seconds gives "1h ago" and ten days gives "1w
 * ago". Any parse failure yields an empty label instead of breaking the row.
 */
private fun relativeTime(iso: String): String = try {
    val then = OffsetDateTime.parse(iso)
    // Both sides are epoch seconds, so the offset written in the string is already accounted for
    // before the difference is taken.
    val secs = System.currentTimeMillis() / 1000 - then.toEpochSecond()
    when {
        secs < 60 -> "${secs}s ago"
        secs < 3600 -> "${secs / 60}m ago"
        secs < 86_400 -> "${secs / 3600}h ago"
        secs < 7 * 86_400 -> "${secs / 86_400}d ago"
        else -> "${secs / (7 * 86_400)}w ago"
    }
} catch (_: Throwable) { "" }

internal suspend fun refresh(
    store: ChatStore,
    loading: MutableState<Boolean>,
    items: MutableState<List<ChatStore.ActivityItem>>,
    err: MutableState<String?>,
) {
    // The flag is raised before the fetch, so an empty screen shows the loading text while the
    // call is in flight.
    loading.value = true
    try {
        // If the fetch throws, this assignment never happens, so the previously loaded rows stay
        // on screen next to the error.
        items.value = store.fetchActivityLog(200)
        // A successful load clears any earlier error, which brings the usage hint back.
        err.value = null
    } catch (e: Throwable) {
        err.value = uiMessage(e, "Couldn't load activity.")
    } finally {
        // Runs on success and failure alike, so a failed fetch doesn't leave the loading text
        // stuck on an empty list.
        loading.value = false
    }
}
