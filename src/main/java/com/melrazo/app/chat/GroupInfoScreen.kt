/*
 * Shows a chat group's members and lets the user rename the group, add or remove members, and
 * delete or leave it, with every change going through ChatStore. On entry the screen asks the
 * store to refresh the member list, then reads members from store.groupMembers by group id and
 * works out admin rights from the user's own member row or the group summary. Three boolean flags
 * open a rename dialog, a contact picker for adding members and a delete-or-leave confirmation.
 * Each action runs in a coroutine tied to this screen and is wrapped in guarded, which turns any
 * thrown error into a toast. MemberRow draws one member with an optional remove button, and
 * removeMember runs removals through the same guarded path.
 */
package com.melrazo.app.chat

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.ui.platform.LocalContext
import com.melrazo.app.net.uiMessage
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultButton
import com.melrazo.app.ui.theme.VaultButtonKind
import com.melrazo.app.ui.theme.vaultBackdrop
import com.melrazo.app.ui.theme.vaultTextFieldColors
import kotlinx.coroutines.launch

// Group info / settings: member list (tap to remove if admin), rename (admin),
// add member (admin), and delete-or-leave.
@Composable
fun GroupInfoScreen(
    store: ChatStore,
    group: GroupSummary,
    onBack: () -> Unit,
    onLeft: () -> Unit,
) {
    val palette = LocalVaultPalette.current
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // These flags are remembered across recompositions only, so each dialog is closed again if the
    // screen leaves composition and returns.
    var showRename by remember { mutableStateOf(false) }
    var showAdd by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // A group with no loaded entry gives an empty list, so the screen shows "0 members" and no
    // rows until refreshGroupMembers has filled the store.
    val members = store.groupMembers[group.id].orEmpty()
    // The user's own row is found by comparing handles without regard to case, so "Bob" matches a
    // stored handle of "bob".
    val me = members.firstOrNull { it.member_handle.equals(store.myHandle, ignoreCase = true) }
    // The role from the loaded member row takes priority over group.my_role. Before the members
    // load, me is null and the summary's role decides, so admin controls can appear or disappear
    // once the refresh arrives.
    val iAmAdmin = (me?.role ?: group.my_role) == "admin"

    // This runs once when the screen enters composition and again only when group.id changes,
    // which cancels the earlier run. Ordinary recompositions do not trigger it.
    LaunchedEffect(group.id) { store.refreshGroupMembers(group.id) }

    Column(Modifier.fillMaxSize().vaultBackdrop(palette.tokens)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(painterResource(R.drawable.lucide_chevron_left),
                    "Back", tint = palette.gold)
            }
            Spacer(Modifier.width(4.dp))
            Text(group.name, modifier = Modifier.weight(1f),
                color = palette.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (iAmAdmin) {
                TextButton(onClick = { showRename = true }) {
                    Text("Rename", color = palette.gold, fontSize = 13.sp)
                }
            }
        }
        HorizontalDivider(color = palette.border, thickness = 0.5.dp)

        // weight(1f) lets the list take the height left between the top bar and the bottom button,
        // so the button stays pinned below the scrolling members.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // Member count header.
            item {
                Text(
                    "${members.size} members",
                    color = LocalVaultPalette.current.dimText,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // Lazy list keys must be unique, so this relies on member handles being distinct when
            // lowercased. The key also keeps each row's identity stable when members are added or
            // removed.
            items(members, key = { it.member_handle.lowercase() }) { m ->
                val isMe = m.member_handle.equals(store.myHandle, true)
                // Admins get a remove button on every row except their own. Non-admins never see
                // one.
                val canRemove = iAmAdmin && !isMe
                MemberRow(
                    member = m,
                    canRemove = canRemove,
                    onRemove = { removeMember(scope, store, group, m) },
                )
            }
            // This row is added as a list item after the members, so it scrolls with them instead
            // of being fixed on screen.
            if (iAmAdmin) {
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showAdd = true }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(painterResource(R.drawable.lucide_circle_plus),
                            null, tint = palette.gold, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Add member", color = palette.gold, fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        // The label depends on the role, but both cases open the same confirmation flag below.
        VaultButton(
            if (iAmAdmin) "Delete group" else "Leave group",
            { confirmDelete = true },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).height(48.dp),
            kind = VaultButtonKind.Danger,
        )
    }

    // Rename dialog (admin).
    if (showRename) {
        // The state is remembered inside the showRename branch, so it is dropped when the dialog
        // closes and starts again from the current group name each time it opens.
        var name by remember { mutableStateOf(group.name) }
        AlertDialog(
            onDismissRequest = { showRename = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The dialog closes before the rename finishes. A failure therefore
                            // appears only as a toast from guarded, and the typed name is not
                            // kept.
                            showRename = false
                            // The name is passed as typed and is not trimmed. "Team " differs from
                            // "Team", so it enables the button and is sent with its trailing
                            // space.
                            guarded(ctx) { store.renameGroup(group, name) }
                        }
                    },
                    enabled = name.isNotBlank() && name != group.name,
                ) { Text("Rename", color = palette.gold) }
            },
            dismissButton = {
                TextButton(onClick = { showRename = false }) {
                    Text("Cancel", color = palette.secondaryText)
                }
            },
            title = { Text("Rename group", color = palette.primaryText) },
            text = {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Group name") },
                    shape = RoundedCornerShape(14.dp),
                    colors = vaultTextFieldColors(palette.tokens),
                    singleLine = true,
                )
            },
            containerColor = palette.rowBg,
        )
    }

    // Add member (admin): pick from contacts not already in the group.
    if (showAdd) {
        // This query is remembered only while the picker is open, so reopening the picker starts
        // with an empty search.
        var query by remember { mutableStateOf("") }
        // Current members' handles are lowercased so that a contact whose handle differs only in
        // case is still left out of the picker.
        val existing = members.map { it.member_handle.lowercase() }.toSet()
        // A blank query lists every non-member contact. Otherwise the handle test uses the query
        // trimmed, without a leading "@" and lowercased, while the display-name test uses the raw
        // query without regard to case. For example, " @Ali" becomes "ali" and matches handle
        // "alice", but it does not match a display name "Alice" because the raw text still
        // contains the space and "@".
        val candidates = store.contacts.filter {
            it.handle.lowercase() !in existing &&
                (query.isBlank() ||
                    it.handle.lowercase().contains(query.trim().removePrefix("@").lowercase()) ||
                    (it.displayName ?: "").contains(query, ignoreCase = true))
        }
        AlertDialog(
            onDismissRequest = { showAdd = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showAdd = false }) {
                    Text("Close", color = palette.gold)
                }
            },
            title = { Text("Add member", color = palette.primaryText) },
            text = {
                Column {
                    OutlinedTextField(
                        value = query, onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Handle or name") },
                        placeholder = { Text("Search contacts", color = palette.dimText) },
                        shape = RoundedCornerShape(14.dp),
                        colors = vaultTextFieldColors(palette.tokens),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The maximum height gives the lazy list a bounded height inside the dialog,
                    // so a long contact list scrolls within 360dp.
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                        items(candidates, key = { it.handle.lowercase() }) { c ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The add is launched and the picker is closed at once,
                                        // without waiting for the result. The coroutine lives in
                                        // the screen's scope, not the dialog's, so closing the
                                        // picker does not cancel it.
                                        scope.launch { guarded(ctx) { store.addGroupMember(group.id, c.handle) } }
                                        showAdd = false
                                    }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(painterResource(R.drawable.lucide_circle_plus),
                                    null, tint = palette.gold, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(10.dp))
                                // A contact with display name "Ann" shows as "@ann  ·  Ann". A
                                // null or blank display name leaves only the handle.
                                Text("@${c.handle}"
                                    + (c.displayName?.takeIf { it.isNotBlank() }?.let { "  ·  $it" } ?: ""),
                                    color = palette.primaryText, fontSize = 14.sp)
                            }
                        }
                    }
                }
            },
            containerColor = palette.rowBg,
        )
    }

    // Delete/leave confirmation.
    if (confirmDelete) {
        // The dialog closes before leaveGroup runs, so a second tap cannot start a second call
        // from this dialog.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        // The same call covers both delete and leave. iAmAdmin only changes the
                        // wording. If this call throws, its message is shown and onLeft is never
                        // called, so the screen stays open.
                        guarded(ctx) {
                            store.leaveGroup(group)
                            onLeft()
                        }
                    }
                }) {
                    // The text switches on the same iAmAdmin value that was read when the screen
                    // was composed.
                    Text(if (iAmAdmin) "Delete" else "Leave", color = palette.red)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text("Cancel", color = palette.secondaryText)
                }
            },
            title = {
                Text(if (iAmAdmin) "Delete group" else "Leave group",
                    color = palette.red)
            },
            text = {
                Text(
                    if (iAmAdmin)
                        "This permanently deletes “${group.name}” and all its messages for every member. This can’t be undone."
                    else
                        "You’ll lose access to all messages in “${group.name}”. An admin can add you back later.",
                    color = palette.dimText, fontSize = 13.sp,
                )
            },
            containerColor = palette.rowBg,
        )
    }
}

/** Removes [member] from [group]; a refused removal is shown as a toast. */
internal fun removeMember(scope: CoroutineScope, store: ChatStore, group: GroupSummary, member: GroupMember) {
    // Because this uses the composable's coroutine scope, a removal still in progress is cancelled
    // when the screen leaves composition. The toast uses store.appContext instead of the screen's
    // Context.
    scope.launch {
        // The row stays in the list until the store's groupMembers entry changes. Nothing here
        // removes it directly.
        guarded(store.appContext) { store.removeGroupMember(group.id, member.member_handle) }
    }
}

@Composable
internal fun MemberRow(
    member: GroupMember,
    canRemove: Boolean,
    onRemove: () -> Unit,
) {
    val palette = LocalVaultPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(palette.gold.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar letter is the handle's first character in upper case: "bob" gives "B",
            // and an empty handle gives "?".
            Text(
                (member.member_handle.firstOrNull()?.toString() ?: "?").uppercase(),
                color = palette.gold, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text("@${member.member_handle}", modifier = Modifier.weight(1f),
            color = palette.primaryText, fontSize = 14.sp)
        // Only the exact lowercase role "admin" gets the badge, matching the check used for
        // iAmAdmin.
        if (member.role == "admin") {
            Text("ADMIN", color = palette.gold, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
        }
        // Callers pass false for the user's own row and for non-admins, so the button appears only
        // where removal is offered.
        if (canRemove) {
            IconButton(onClick = onRemove) {
                Icon(painterResource(R.drawable.lucide_circle_minus),
                    "Remove", tint = palette.dimText, modifier = Modifier.size(20.dp))
            }
        }
    }
}

/** Runs a store call from a click; a failure is shown as a toast instead of ending the app. */
internal suspend fun guarded(ctx: Context, block: suspend () -> Unit) {
    // Every Throwable from block is caught and not rethrown. Code placed after a failing call
    // inside block is skipped, but the caller carries on normally after guarded returns.
    try {
        block()
    } catch (e: Throwable) {
        // uiMessage turns the error into the text shown to the user.
        val text = uiMessage(e)
        // Toast has to be created on the main thread. Switching to Dispatchers.Main lets guarded
        // be called from any dispatcher.
        withContext(Dispatchers.Main) { Toast.makeText(ctx, text, Toast.LENGTH_LONG).show() }
    }
}
