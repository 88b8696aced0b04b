package com.melrazo.app.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.admin.AdminConsoleScreen
import com.melrazo.app.auth.AuthSession
import com.melrazo.app.auth.AuthState
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.net.uiMessage
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultIconButton
import com.melrazo.app.ui.theme.VaultPalette
import com.melrazo.app.ui.theme.vaultTextFieldColors
import kotlinx.coroutines.launch

/**
 * The Settings tab for the signed-in member: their handle and its rename, the connect link, phone
 * discovery, phone and e-mail verification, and the rows that open invites, the activity log,
 * credits and, for admins, the admin console in place of the list. [onOpenChat] opens a chat with a
 * handle from the tab host.
 */
@Composable
fun SettingsScreen(session: AuthSession, chat: ChatStore, onOpenChat: (String) -> Unit) {
    val p = LocalVaultPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val auth by session.state.collectAsState()
    // The sub-page shown in place of the list; null shows the list.
    var page by remember { mutableStateOf<String?>(null) }
    val showRename = remember { mutableStateOf(false) }
    val renameBusy = remember { mutableStateOf(false) }
    var newHandle by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var renameError by remember { mutableStateOf<String?>(null) }
    val connectLink = remember { mutableStateOf<String?>(null) }
    var discoverable by remember { mutableStateOf(false) }
    var verify by remember { mutableStateOf<VerifyChannel?>(null) }

    // A failed read leaves the switch off or the role as it was; the rest of the screen still works.
    LaunchedEffect(Unit) { runCatching { discoverable = chat.isDiscoverableByPhone() } }
    LaunchedEffect(auth) {
        (auth as? AuthState.SignedIn)?.let { runCatching { chat.refreshMyRole(it.userId) } }
    }

    // A sub-page takes the whole tab in place of the list; its back button clears page.
    when (page) {
        "invites" -> return SettingsPage(p, stringResource(R.string.settings_my_invites), { page = null }) {
            InvitesScreen(chat, onBack = { page = null }, hideTopBar = true)
        }
        "activity" -> return SettingsPage(p, "Activity log", { page = null }) {
            ActivityLogScreen(chat, onBack = { page = null })
        }
        "credits" -> return SettingsPage(p, "Credits", { page = null }) { SubscriptionScreen(chat) }
        // The console has its own top bar with a close button, so it takes the whole tab.
        "admin" -> return AdminConsoleScreen(chat, onClose = { page = null })
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(stringResource(R.string.settings_signed_in_as), color = p.dimText, fontSize = 12.sp)
        Text("@${chat.myHandle}", color = p.primaryText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        message?.let { Text(it, color = p.gold, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
        Spacer(Modifier.height(12.dp))
        SettingsRow(p, "Rename handle") {
            newHandle = chat.myHandle
            renameError = null
            showRename.value = true
        }
        // The link is fetched on each tap and shown under the row once it has come.
        SettingsRow(p, "Copy my connect link", connectLink.value) {
            scope.launch {
                try {
                    fetchConnectLinkInto(connectLink, chat)
                    connectLink.value?.let {
                        copy(context, it)
                        message = "Connect link copied."
                    }
                } catch (e: Throwable) {
                    message = uiMessage(e, "Couldn't get your connect link.")
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Discoverable by phone number",
                color = p.primaryText,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            // The switch moves only once the backend has taken the change.
            Switch(
                checked = discoverable,
                onCheckedChange = { v ->
                    scope.launch {
                        try {
                            updateDiscoverableByPhone(chat, v)
                            discoverable = v
                        } catch (e: Throwable) {
                            message = uiMessage(e, "Couldn't change discovery.")
                        }
                    }
                },
            )
        }
        SettingsRow(p, "Verify phone number") { verify = VerifyChannel.Phone }
        SettingsRow(p, "Verify e-mail") { verify = VerifyChannel.Email }
        SettingsRow(p, stringResource(R.string.settings_my_invites)) { page = "invites" }
        SettingsRow(p, "Activity log") { page = "activity" }
        SettingsRow(p, "Credits") { page = "credits" }
        // The role comes from refreshMyRole above, so the row appears once that has answered.
        if (chat.myRole == "admin") SettingsRow(p, "Admin console") { page = "admin" }
        SettingsRow(p, stringResource(R.string.settings_sign_out)) { scope.launch { signOutAndReset(session, chat) } }
    }

    if (showRename.value) {
        AlertDialog(
            onDismissRequest = { showRename.value = false },
            containerColor = p.surface,
            title = { Text("Rename handle") },
            text = {
                Column {
                    OutlinedTextField(
                        newHandle,
                        { newHandle = it },
                        singleLine = true,
                        colors = vaultTextFieldColors(p.tokens),
                    )
                    renameError?.let { Text(it, color = p.red, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                // Disabled while a rename is in flight, so a second tap cannot send it twice.
                TextButton(
                    enabled = !renameBusy.value,
                    onClick = {
                        renameBusy.value = true
                        scope.launch {
                            try {
                                // A refused handle keeps the dialog open with the reason under the field.
                                applyRenameHandle(
                                    chat,
                                    newHandle,
                                    {
                                        renameError = it
                                        if (it == null) message = "Your handle is now @${chat.myHandle}."
                                    },
                                    showRename,
                                )
                            } finally {
                                renameBusy.value = false
                            }
                        }
                    },
                ) { RenameHandleButtonText(p, renameBusy) }
            },
            dismissButton = { TextButton(onClick = { showRename.value = false }) { RenameHandleCancelText(p) } },
        )
    }

    verify?.let { channel -> VerifyDialog(p, channel) { verify = null } }
}

/**
 * Verifies the member's phone number or e-mail in two steps: the address, to which the backend
 * sends a code, then that code. [onDismiss] closes it, on cancel or once the code is accepted.
 */
@Composable
private fun VerifyDialog(p: VaultPalette, channel: VerifyChannel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val step = remember { mutableStateOf(VerifyStep.Address) }
    val address = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // keyName names the edge functions (send-phone-verification, …); label is what the member reads.
    val (keyName, label) = if (channel == VerifyChannel.Phone) "phone" to "phone number" else "email" to "e-mail"
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = p.surface,
        title = { Text("Verify $label") },
        text = {
            Column {
                if (step.value == VerifyStep.Address) {
                    OutlinedTextField(
                        address.value,
                        { address.value = it },
                        label = { Text(label) },
                        singleLine = true,
                        colors = vaultTextFieldColors(p.tokens),
                    )
                } else {
                    Text("Enter the code we sent to ${address.value.trim()}.", color = p.dimText, fontSize = 12.sp)
                    OutlinedTextField(
                        code.value,
                        { code.value = it },
                        label = { Text("Code") },
                        singleLine = true,
                        colors = vaultTextFieldColors(p.tokens),
                    )
                }
                error.value?.let { Text(it, color = p.red, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            VerifyDialogConfirmButton(
                scope,
                "send-$keyName-verification",
                keyName,
                "check-$keyName-verification",
                onDismiss,
                busy,
                step,
                address,
                code,
                error,
                p,
            ).Content()
        },
        dismissButton = { TextButton(onClick = onDismiss) { with(VerifyDialogCancelContent(p)) { Content() } } },
    )
}

/** One tappable settings row: [title], with [detail] under it when there is one, and a divider. */
@Composable
private fun SettingsRow(p: VaultPalette, title: String, detail: String? = null, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp)) {
        Text(title, color = p.primaryText, fontSize = 14.sp)
        detail?.let { Text(it, color = p.dimText, fontSize = 11.sp) }
    }
    HorizontalDivider(thickness = 0.5.dp, color = p.border)
}

/** A settings sub-page under a bar with [title]; its back button calls [onBack]. */
@Composable
private fun SettingsPage(p: VaultPalette, title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VaultIconButton(onClick = onBack, contentDescription = "Back") { BackIconContent(p) }
            Spacer(Modifier.width(4.dp))
            Text(title, color = p.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        HorizontalDivider(thickness = 0.5.dp, color = p.border)
        Box(Modifier.fillMaxWidth().weight(1f)) { content() }
    }
}
