package com.melrazo.app.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.net.uiMessage
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.vaultTextFieldColors
import kotlinx.coroutines.launch

/**
 * Asks for the secret-chats PIN, which the backend checks. The right one calls [onUnlocked]; a wrong
 * one is refused and cleared so the member can type again. [onCancel] closes the dialog.
 */
@Composable
fun HiddenPinDialog(chat: ChatStore, onCancel: () -> Unit, onUnlocked: () -> Unit) {
    val palette = LocalVaultPalette.current
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Secret chats", color = palette.gold, fontWeight = FontWeight.Black) },
        text = {
            Column {
                OutlinedTextField(
                    value = pin,
                    onValueChange = {
                        pin = it
                        error = null
                    },
                    label = { Text("PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    colors = vaultTextFieldColors(palette.tokens),
                )
                error?.let { Text(it, color = palette.red, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        try {
                            if (chat.unlockSecret(pin)) {
                                onUnlocked()
                            } else {
                                error = "Wrong PIN"
                                pin = ""
                            }
                        } catch (e: Throwable) {
                            // A failed check keeps the PIN typed, so it can be sent again.
                            error = uiMessage(e)
                        }
                    }
                },
            ) { Text("Unlock", color = palette.gold) }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel", color = palette.dimText) } },
        containerColor = palette.surface,
    )
}

/**
 * The hidden conversations, shown only while secret chats are unlocked. [onOpen] opens a 1:1 chat by
 * the other member's handle; [onOpenGroup] opens a group chat.
 */
@Composable
fun SecretChatListScreen(chat: ChatStore, onOpen: (String) -> Unit, onOpenGroup: (GroupSummary) -> Unit) {
    val palette = LocalVaultPalette.current
    // Read from the store's conversations, which hold hidden ones beside the rest.
    val hidden = chat.conversations.filter { it.hidden }
    if (hidden.isEmpty()) {
        Text("No secret chats", Modifier.padding(24.dp), color = palette.dimText, fontSize = 14.sp)
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        items(hidden, key = { it.id }) { c ->
            Text(
                c.groupName ?: "@${c.other}",
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // A group opens from the store's group list; one not (yet) in it does nothing.
                        if (c.isGroup) {
                            chat.groups.firstOrNull { ConversationID.group(it.id) == c.id }?.let(onOpenGroup)
                        } else {
                            onOpen(c.other)
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                color = palette.primaryText,
                fontSize = 15.sp,
            )
        }
    }
}
