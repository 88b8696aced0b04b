/*
 * Five navigation tabs, each pairing a string resource for its title with a raw resource for its
 * icon, in declaration order.
 */
package com.melrazo.app.chat

import androidx.annotation.RawRes
import androidx.annotation.StringRes
import com.melrazo.app.R

internal enum class Tab(@StringRes val titleRes: Int, @RawRes val iconRes: Int) {
    Chats(R.string.tab_chats, R.raw.nav_chats),
    Calls(R.string.tab_calls, R.raw.nav_calls),
    Channels(R.string.tab_channels, R.raw.nav_channels),
    AI(R.string.tab_ai, R.raw.nav_ai_models),
    Settings(R.string.tab_settings, R.raw.nav_settings),
}
