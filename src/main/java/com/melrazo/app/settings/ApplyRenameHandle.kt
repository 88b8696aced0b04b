package com.melrazo.app.settings

import androidx.compose.runtime.MutableState
import com.melrazo.app.chat.ChatStore

internal suspend fun applyRenameHandle(
    chat: ChatStore,
    newHandle: String,
    onResult: (String?) -> Unit,
    showRename: MutableState<Boolean>
) {
    val err: String? = chat.renameHandle(newHandle)
    // onResult runs for both outcomes, with null meaning success, and always before the dialog
    // closes.
    onResult(err)
    // The dialog only closes when the rename reported no error.
    if (err == null) {
        showRename.value = false
    }
}
