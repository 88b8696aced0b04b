/*
 * Shows a modal dialog where the user searches and toggles approved contacts, then hands the
 * chosen handles to a suspend callback. Contacts are first narrowed to approved, non-excluded ones
 * and then filtered by a search query over handle and display name. The selection is kept as a set
 * of lowercased handles, capped at maximumSelection. Confirming launches the callback in the
 * composition's coroutine scope with the sorted handles. A shared submitting flag blocks dismissal
 * and every button until the callback returns, and any thrown message appears below the list.
 */
package com.melrazo.app.calls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.melrazo.app.R
import com.melrazo.app.chat.Contact
import com.melrazo.app.ui.theme.VaultButton
import com.melrazo.app.ui.theme.VaultButtonKind
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.vaultCard
import com.melrazo.app.ui.theme.vaultSelectionSurface
import com.melrazo.app.ui.theme.vaultTextFieldColors

import kotlinx.coroutines.launch

/** Dialog for picking approved contacts for a group call. */
@Composable
fun GroupCallPicker(
    title: String,
    contacts: List<Contact>,
    excluded: Set<String> = emptySet(),
    minimumSelection: Int,
    maximumSelection: Int,
    displayNameForHandle: (String) -> String? = { handle ->
        contacts.firstOrNull { it.handle.equals(handle, ignoreCase = true) }?.displayName
    },
    onDismiss: () -> Unit,
    onConfirm: suspend (List<String>) -> Unit,
    onConfirmVideo: (suspend (List<String>) -> Unit)? = null,
) {
    val palette = LocalVaultPalette.current
    val scope = rememberCoroutineScope()
    // Holds lowercased handles, so membership checks in the list and the toggle stay consistent
    // regardless of how a contact's handle is cased.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var search by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A contact survives only if its status equals "approved" ignoring case. Its handle is
    // lowercased before the excluded check, so entries in excluded must already be lowercase to
    // match. The list is recomputed only when contacts or excluded change.
    val eligible = remember(contacts, excluded) {
        contacts.filter {
            it.status.equals("approved", ignoreCase = true) && it.handle.lowercase() !in excluded
        }
    }
    // The query is trimmed and lowercased, and a blank query shows every eligible contact. For
    // example, "  Ann " becomes "ann", which matches the handle "joann" or the display name
    // "Annika".
    val filtered = remember(eligible, search) {
        val query = search.trim().lowercase()
        if (query.isEmpty()) {
            eligible
        } else {
            eligible.filter {
                // Receives the handle in its original case, while the row below passes it
                // lowercased. The default lookup compares ignoring case, so both calls resolve to
                // the same name.
                val displayName = displayNameForHandle(it.handle)
                it.handle.lowercase().contains(query) ||
                    displayName?.lowercase()?.contains(query) == true
            }
        }
    }
    // Outside taps and back presses are ignored while submitting, so the dialog cannot close
    // mid-call.
    Dialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The platform default width is turned off, so the card spans 92% of the window width. Its
        // height is held between 360 and 680 dp.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .heightIn(min = 360.dp, max = 680.dp)
                .vaultCard(palette.tokens, true, radius = 26f),
            shape = RoundedCornerShape(24.dp),
            color = palette.surface,
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(title, color = palette.primaryText, fontSize = 20.sp)
                Spacer(Modifier.size(12.dp))
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Search") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = vaultTextFieldColors(palette.tokens),
                )
                Spacer(Modifier.size(8.dp))
                // The empty message depends on eligible rather than filtered. A search that
                // matches nothing therefore leaves an empty list with no message.
                if (eligible.isEmpty()) {
                    Text(
                        "No contacts available",
                        color = palette.dimText,
                        modifier = Modifier.padding(vertical = 36.dp),
                    )
                } else {
                    // weight(1f) gives the list the leftover height, which keeps the error text
                    // and buttons on screen for long lists.
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Rows are keyed by lowercased handle, so LazyColumn needs handles that
                        // are unique ignoring case.
                        items(filtered, key = { it.handle.lowercase() }) { contact ->
                            val handle = contact.handle.lowercase()
                            val isSelected = handle in selected
                            val displayName = displayNameForHandle(handle)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .vaultSelectionSurface(palette.tokens, isSelected, 14f)
                                    .clickable {
                                        // Tapping a selected row removes it. An unselected row is
                                        // added only while the selection is below
                                        // maximumSelection, and is otherwise ignored. For example,
                                        // with a maximum of 3 and three chosen, tapping a fourth
                                        // row leaves the set unchanged.
                                        selected = if (handle in selected) {
                                            selected - handle
                                        } else if (selected.size < maximumSelection) {
                                            selected + handle
                                        } else {
                                            selected
                                        }
                                    }
                                    .padding(vertical = 11.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    painterResource(
                                        if (isSelected) R.drawable.lucide_circle_check
                                        else R.drawable.lucide_circle
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                    tint = if (isSelected) palette.tokens.selectionText else palette.dimText,
                                )
                                Spacer(Modifier.size(12.dp))
                                Column {
                                    // Falls back to "@handle" when there is no display name. The
                                    // second line appears only when a name exists, so the handle
                                    // is never shown twice.
                                    Text(displayName ?: "@$handle", color = palette.primaryText, fontSize = 15.sp)
                                    if (displayName != null) Text("@$handle", color = palette.dimText, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
                // Cleared each time either confirm button is pressed, so only the latest failure
                // is shown.
                error?.let {
                    Text(
                        it,
                        color = palette.red,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Calls onDismiss directly and is disabled while submitting, matching the
                    // dialog's dismiss guard.
                    TextButton(onClick = onDismiss, enabled = !submitting) { Text("Not now") }
                    Spacer(Modifier.size(8.dp))
                    // The Video button appears only when onConfirmVideo is supplied. It shares the
                    // submitting and error state with Done, so pressing one disables both.
                    if (onConfirmVideo != null) {
                        VaultButton(
                            label = "Video",
                            kind = VaultButtonKind.Secondary,
                            enabled = !submitting && selected.size >= minimumSelection,
                            onClick = {
                                submitting = true
                                error = null
                                scope.launch {
                                    // Passes a sorted list of the selection. runCatching catches
                                    // any Throwable from the callback, and "Please try again" is
                                    // shown when the error has no message.
                                    runCatching { onConfirmVideo(selected.sorted()) }
                                        .onFailure { error = it.message ?: "Please try again" }
                                    // Runs after both success and failure, re-enabling the
                                    // buttons. Nothing here closes the dialog, so closing after
                                    // success is up to the callback or the caller.
                                    submitting = false
                                }
                            },
                        ) { Text("Video") }
                        Spacer(Modifier.size(8.dp))
                    }
                    // Enabled only once the selection reaches minimumSelection. For example, with
                    // a minimum of 2 and one contact chosen, the button stays disabled.
                    VaultButton(
                        label = if (submitting) "Working…" else "Done",
                        enabled = !submitting && selected.size >= minimumSelection,
                        onClick = {
                            submitting = true
                            error = null
                            scope.launch {
                                // Mirrors the video path: the callback receives the sorted
                                // handles, and a failure's message, or the fallback text, lands in
                                // error.
                                runCatching { onConfirm(selected.sorted()) }
                                    .onFailure { error = it.message ?: "Please try again" }
                                submitting = false
                            }
                        },
                    ) { Text(if (submitting) "Working…" else "Done") }
                }
            }
        }
    }
}
