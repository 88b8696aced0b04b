package com.melrazo.app.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Overflow dropdown with two entries: new chat, new group. Picking an
 * entry closes the menu and opens the matching picker.
 */
@Composable
internal fun ColumnScope.MainTabsDropdownMenuContent(
    createMenuOpen: MutableState<Boolean>,
    newChatPickerOpen: MutableState<Boolean>,
    newGroupOpen: MutableState<Boolean>,
) {
    // One click both closes the menu and opens the picker. The icon has a null contentDescription
    // because the Text label already names the entry.
    DropdownMenuItem(
        text = { Text("New chat") },
        onClick = {
            createMenuOpen.value = false
            newChatPickerOpen.value = true
        },
        leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null) },
    )
    // The caller owns all three states. Nothing here sets newGroupOpen back to false.
    DropdownMenuItem(
        text = { Text("New group") },
        onClick = {
            createMenuOpen.value = false
            newGroupOpen.value = true
        },
        leadingIcon = { Icon(Icons.Filled.Add, contentDescription = null) },
    )
}
