/*
 * Holds a settings screen's palette, context, scope, store, session, six callbacks, two states and
 * two integers as a two-argument function object. Each invoke passes every stored value unchanged,
 * plus the caller's two arguments cast to Composer? and Int, to settingsScreenLambda and returns
 * its result.
 */
package com.melrazo.app.settings

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.melrazo.app.auth.AuthSession
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.ui.theme.VaultPalette
import kotlinx.coroutines.CoroutineScope

class SettingsScreenContent(
    val palette: VaultPalette,
    val context: Context,
    val scope: CoroutineScope,
    val store: ChatStore,
    val session: AuthSession,
    val onAction: () -> Unit,
    val onResult: (String?) -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val onAction5: () -> Unit,
    val state: MutableState<*>,
    val otherState: MutableState<*>,
    val changed: Int,
    val i: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(
        p1: Any?,
        p2: Any?
    ): Any? {
        // The second argument must be a non-null Int; null or any other type makes the cast throw
        // before anything is forwarded.
        return settingsScreenLambda(this.palette, this.context, this.scope, this.store, this.session, this.onAction, this.onResult, this.onAction2, this.onAction3, this.onAction4, this.onAction5, this.state, this.otherState, this.changed, this.i, p1 as Composer?, p2 as Int)
    }
}
