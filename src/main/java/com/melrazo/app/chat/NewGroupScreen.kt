/*
 * Holds the new group's name, the set of picked handles, a busy flag and an error message in
 * remembered state, and lays them out as a header, a name field, a checklist of the store's
 * contacts and a Create button. Ticking a row adds or removes that contact's lowercased handle
 * from the picks. Create launches chat.createGroup on the screen's coroutine scope with the
 * trimmed name and the picks, and passes the returned id to onCreated. A failure is shown as text
 * above the button, and busy covers each call from tap to finish.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.net.uiMessage
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultButton
import com.melrazo.app.ui.theme.vaultBackdrop
import com.melrazo.app.ui.theme.vaultTextFieldColors
import kotlinx.coroutines.launch

/**
 * Creates a group: the member names it and picks its members from their contacts. [onBack] leaves
 * without creating; [onCreated] gets the new group's id once the backend has made it.
 */
@Composable
fun NewGroupScreen(chat: ChatStore, onBack: () -> Unit, onCreated: (String) -> Unit) {
    val palette = LocalVaultPalette.current
    // The scope belongs to this composition, so a create still running when the screen leaves
    // composition is cancelled along with it.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // Lowercased handles, so a contact picked under any casing is one member.
    var picked by remember { mutableStateOf<Set<String>>(emptySet()) }
    var busy by remember { mutableStateOf(false) }
    // Null hides the error line; it is set from a failed create and cleared when the next one
    // starts.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .vaultBackdrop(palette.tokens)
            .windowInsetsPadding(WindowInsets.systemBars),
    ) {
        Row(
            Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(painterResource(R.drawable.lucide_chevron_left), "Back", tint = palette.gold)
            }
            Text("New group", color = palette.gold, fontSize = 18.sp, fontWeight = FontWeight.Black)
        }
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            label = { Text("Group name") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = vaultTextFieldColors(palette.tokens),
        )
        // The count is of distinct lowercased handles, so it matches the number of handles that
        // createGroup will receive.
        Text(
            "Members (${picked.size})",
            color = palette.dimText,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        )
        // weight(1f) gives the list whatever height is left between the name field and the button,
        // so the button stays on screen however many contacts there are.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(chat.contacts, key = { it.handle.lowercase() }) { c ->
                val h = c.handle.lowercase()
                // The lambda reads picked when it is tapped, not when it is built. For example,
                // with picks {"ann"}, tapping Ann leaves {} and tapping Bob gives {"ann", "bob"}.
                val toggle = { picked = if (h in picked) picked - h else picked + h }
                // The whole row and the checkbox toggle the same pick.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = toggle)
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = h in picked, onCheckedChange = { toggle() })
                    Spacer(Modifier.width(8.dp))
                    // The address book's name, else the contact's own, else the handle.
                    PersonAvatar(chat.displayName(c.handle) ?: c.handle, size = 34.dp)
                    Spacer(Modifier.width(10.dp))
                    // The label falls back to "@handle", while the avatar above gets the bare
                    // handle.
                    Text(chat.displayName(c.handle) ?: "@${c.handle}", color = palette.primaryText, fontSize = 15.sp)
                }
            }
        }
        error?.let { Text(it, color = palette.red, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        VaultButton(
            "Create group",
            {
                // Setting busy inside the click, before the launch, disables the button on the
                // next recomposition, ahead of any network work.
                busy = true
                // Clearing the error first keeps an earlier failure's message from showing during
                // a new attempt.
                error = null
                scope.launch {
                    try {
                        // onCreated runs only after createGroup returns an id, so a throwing
                        // create never navigates away.
                        onCreated(chat.createGroup(name.trim(), picked.toList()))
                    } catch (e: Throwable) {
                        // The screen stays with name and picks kept, so Create can be tapped again.
                        error = uiMessage(e)
                    } finally {
                        // The finally clause runs on success, on failure and on cancellation, so
                        // busy cannot stay true and lock the button.
                        busy = false
                    }
                }
            },
            Modifier.fillMaxWidth().padding(16.dp),
            // A group needs a name and at least one picked contact; busy stops a second create.
            enabled = !busy && name.isNotBlank() && picked.isNotEmpty(),
        )
    }
}
