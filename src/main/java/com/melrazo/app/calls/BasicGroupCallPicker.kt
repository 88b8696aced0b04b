/*
 * Shows a dialog where the user picks contact handles from a searchable list and submits them
 * through a suspend callback. Contacts whose lowercased handle is in excluded are dropped first,
 * and the search text then narrows the rest by handle or display name. The selection is kept as a
 * set of lowercased handles and can't grow past maximumSelection. Done becomes active once the
 * selection reaches minimumSelection and no submission is running. Pressing it passes the sorted
 * handles to onConfirm in a coroutine tied to the composition. A thrown error shows its message,
 * and a submitting flag blocks dismissal and both buttons until the call ends.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.melrazo.app.R
import com.melrazo.app.chat.Contact
import com.melrazo.app.ui.theme.LocalVaultPalette
import kotlinx.coroutines.launch

/** Dialog for picking contacts for a group call, in material3's own styling and without a video choice. */
@Composable
fun BasicGroupCallPicker(
    title: String,
    contacts: List<Contact>,
    excluded: Set<String> = emptySet(),
    minimumSelection: Int,
    maximumSelection: Int,
    onDismiss: () -> Unit,
    onConfirm: suspend (List<String>) -> Unit,
) {
    val palette = LocalVaultPalette.current
    val scope = rememberCoroutineScope()
    // Holds lowercased handles, so checks against list rows don't depend on the case of a
    // contact's handle.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var search by remember { mutableStateOf("") }
    // While true, back presses, outside taps, Cancel and Done are all ignored or disabled.
    var submitting by remember { mutableStateOf(false) }
    // Holds the message from the last failed confirm and is cleared each time Done is pressed.
    var error by remember { mutableStateOf<String?>(null) }

    // Only the contact side is lowercased, so an entry in excluded matches only if it is already
    // lowercase.
    val eligible = remember(contacts, excluded) {
        contacts.filterNot { it.handle.lowercase() in excluded }
    }
    val filtered = remember(eligible, search) {
        // For example, a search of "  Ann " becomes "ann" and matches handle "joanna" or display
        // name "Annie". A blank search keeps every eligible contact.
        val q = search.trim().lowercase()
        if (q.isEmpty()) eligible else eligible.filter {
            // A null displayName makes the safe call yield null, and null == true is false, so
            // such contacts match on handle alone.
            it.handle.lowercase().contains(q) || it.displayName?.lowercase()?.contains(q) == true
        }
    }

    Dialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .heightIn(min = 360.dp, max = 680.dp),
            shape = RoundedCornerShape(24.dp),
            color = palette.surface,
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    text = title,
                    color = palette.primaryText,
                    fontSize = 20.sp,
                )
                Spacer(modifier = Modifier.size(12.dp))
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = "Search contacts") },
                    singleLine = true,
                )
                Spacer(modifier = Modifier.size(8.dp))
                // The empty message depends on eligible, not filtered. A search that matches
                // nothing leaves an empty list with no message.
                if (eligible.isEmpty()) {
                    Text(
                        text = "No contacts available",
                        modifier = Modifier.padding(vertical = 36.dp),
                        color = palette.dimText,
                    )
                } else {
                    // The weight gives the list only the height left inside the Surface's bounds,
                    // so the error text and buttons below it stay on screen.
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Keys must be unique within the list, so handles are expected to stay
                        // distinct after lowercasing.
                        items(filtered, key = { it.handle.lowercase() }) { contact ->
                            val handle = contact.handle.lowercase()
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // A tap removes a selected handle or adds an unselected
                                        // one below the cap. With maximumSelection 3 and three
                                        // handles chosen, tapping a fourth returns the same set,
                                        // so nothing changes.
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
                                // The icon and its tint both follow membership in selected, so
                                // they update on each toggle.
                                Icon(
                                    painter = painterResource(
                                        if (handle in selected) R.drawable.lucide_circle_check else R.drawable.lucide_circle,
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                    tint = if (handle in selected) palette.gold else palette.dimText,
                                )
                                Spacer(modifier = Modifier.size(12.dp))
                                Column {
                                    // Contacts without a display name show their handle as the
                                    // main line, and the second line is then skipped.
                                    Text(
                                        text = contact.displayName ?: "@$handle",
                                        color = palette.primaryText,
                                        fontSize = 15.sp,
                                    )
                                    if (contact.displayName != null) {
                                        Text(
                                            text = "@$handle",
                                            color = palette.dimText,
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Shown only after onConfirm throws, and it stays until the next press of Done.
                error?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(top = 8.dp),
                        color = palette.red,
                        fontSize = 12.sp,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Calls onDismiss directly, since onDismissRequest only covers back presses
                    // and outside taps.
                    TextButton(
                        onClick = onDismiss,
                        enabled = !submitting,
                    ) {
                        Text(text = "Cancel")
                    }
                    Spacer(modifier = Modifier.size(8.dp))
                    // Enabled only when not submitting and the selection has at least
                    // minimumSelection handles. With a minimum of 2 and one handle chosen, Done
                    // stays disabled.
                    Button(
                        onClick = {
                            submitting = true
                            error = null
                            scope.launch {
                                try {
                                    // Sorting gives onConfirm the same order for the same set,
                                    // whatever order the taps came in.
                                    onConfirm(selected.sorted())
                                } catch (throwable: Throwable) {
                                    // Any throwable is caught, and a generic prompt is used when
                                    // it has no message.
                                    error = throwable.message ?: "Please try again"
                                } finally {
                                    // Runs after success as well as failure, so the buttons are
                                    // enabled again whether or not the caller closes the dialog.
                                    submitting = false
                                }
                            }
                        },
                        enabled = !submitting && selected.size >= minimumSelection,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.gold,
                            contentColor = Color.Black,
                        ),
                    ) {
                        // Shows progress while onConfirm is running.
                        Text(
                            text = if (submitting) "Working…" else "Done",
                        )
                    }
                }
            }
        }
    }
}
