/*
 * Builds the app's main screen as a single composable whose local state flags decide what is
 * shown. Each overlay (a chat, group, group info, AI chat, channel, new group, contact search,
 * credits or secret list) is checked in a fixed order, and the first one that is set is drawn in
 * place of the whole shell before returning. When no overlay is set, the shell is drawn: a header,
 * a product switcher on the Chats and Channels tabs, the selected tab's body and a bottom tab
 * strip. Callbacks passed to child screens only flip these flags, so moving between screens is
 * always a state change followed by recomposition. The PIN dialog and the new-chat picker are
 * drawn together with the shell rather than replacing it.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.melrazo.app.R
import com.melrazo.app.VaultApp
import com.melrazo.app.calls.CallsScreen
import com.melrazo.app.settings.ConnectionRequestsScreen
import com.melrazo.app.settings.FindFriendsScreen
import com.melrazo.app.settings.SettingsScreen
import com.melrazo.app.settings.SubscriptionScreen
import com.melrazo.app.settings.UserSearchScreen
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultIconButton
import com.melrazo.app.ui.theme.vaultBackdrop
import com.melrazo.app.ui.theme.vaultSelectionSurface

/**
 * Root tab shell: header, product navigation, the active tab's content and the bottom tab strip.
 * While an overlay screen is open it replaces the whole shell.
 */
@Composable
fun MainTabsScreen(chat: ChatStore) {
    val palette = LocalVaultPalette.current
    val uriHandler = LocalUriHandler.current
    // Resolved here because stringResource is composable and cannot be called inside the
    // onOpenConcierge click lambda that stores it.
    val conciergeName = stringRes(R.string.pinned_concierge)

    // Like the other flags below, this is held with remember, so it lasts across recompositions
    // while this composable stays in the composition. The shell always starts on the Chats tab.
    var tab by remember { mutableStateOf(Tab.Chats) }
    var openChatHandle by remember { mutableStateOf<String?>(null) }
    // Holds the handle, display name and optional photo URL passed to AIChatScreen. Null means no
    // AI chat is open.
    var aiChat by remember { mutableStateOf<Triple<String, String, String?>?>(null) }
    var openChannel by remember { mutableStateOf<Channel?>(null) }
    var openGroup by remember { mutableStateOf<GroupSummary?>(null) }
    var newGroupOpen by remember { mutableStateOf(false) }
    var newChatPickerOpen by remember { mutableStateOf(false) }
    var newChatMenuOpen by remember { mutableStateOf(false) }
    var subscriptionOpen by remember { mutableStateOf(false) }
    // Contact overlays; each resolves to a handle and opens it through `openChatHandle`.
    var findFriendsOpen by remember { mutableStateOf(false) }
    var userSearchOpen by remember { mutableStateOf(false) }
    var connectionRequestsOpen by remember { mutableStateOf(false) }
    // secretOpen asks for the secret list, and hiddenPinOpen shows the PIN dialog that must
    // succeed before the list can open while it is locked.
    var secretOpen by remember { mutableStateOf(false) }
    var hiddenPinOpen by remember { mutableStateOf(false) }

    // Close the secret list once it is locked again.
    LaunchedEffect(chat.secretUnlocked) {
        // Keyed on the unlock flag, so it runs again each time that flag changes. The check at the
        // secret overlay also tests the flag, so the list is hidden even before this effect has
        // run.
        if (!chat.secretUnlocked) secretOpen = false
    }

    openChatHandle?.let {
        // This overlay has the highest priority. Any other flags stay set underneath it, so Back
        // returns to whatever was open before, such as the secret list or a group chat.
        ChatScreen(chat, it, onBack = { openChatHandle = null })
        return
    }

    // Set from the group chat's info action and checked before openGroup, so the info screen
    // covers the group chat it came from.
    var groupInfoSummary by remember { mutableStateOf<GroupSummary?>(null) }

    groupInfoSummary?.let {
        // Back clears only the info screen, which leaves openGroup set and so returns to the group
        // chat. onLeft clears both, which returns to the tab shell.
        GroupInfoScreen(chat, it, onBack = { groupInfoSummary = null }, onLeft = {
            groupInfoSummary = null
            openGroup = null
        })
        return
    }

    openGroup?.let {
        // onInfo copies the current group, so the info screen is drawn on the next recomposition
        // because groupInfoSummary is checked first.
        GroupChatScreen(chat, it, onBack = { openGroup = null }, onInfo = { groupInfoSummary = openGroup })
        return
    }

    // Destructures the triple into handle, name and photo URL.
    aiChat?.let { (h, n, img) ->
        AIChatScreen(chat, h, n, onBack = { aiChat = null }, photoUrl = img)
        return
    }

    openChannel?.let {
        ChannelView(chat, it, onBack = { openChannel = null })
        return
    }

    if (newGroupOpen) {
        // After creation the new id is looked up in chat.groups. If no group matches, the screen
        // just closes and the tabs show again.
        NewGroupScreen(chat, onBack = { newGroupOpen = false }, onCreated = { gid ->
            newGroupOpen = false
            chat.groups.firstOrNull { it.id == gid }?.let { openGroup = it }
        })
        return
    }

    if (findFriendsOpen) {
        // Each of the three contact overlays is wrapped in a full-size box drawn on the vault
        // backdrop. Choosing a handle closes the overlay and opens the chat, so Back from that
        // chat lands on the tabs, not on the overlay.
        Box(Modifier.fillMaxSize().vaultBackdrop(palette.tokens)) {
            FindFriendsScreen(chat, onBack = { findFriendsOpen = false }, onOpenChat = { handle ->
                findFriendsOpen = false
                openChatHandle = handle
            })
        }
        return
    }

    if (userSearchOpen) {
        Box(Modifier.fillMaxSize().vaultBackdrop(palette.tokens)) {
            UserSearchScreen(chat, onBack = { userSearchOpen = false }, onOpenChat = { handle ->
                userSearchOpen = false
                openChatHandle = handle
            })
        }
        return
    }

    if (connectionRequestsOpen) {
        Box(Modifier.fillMaxSize().vaultBackdrop(palette.tokens)) {
            ConnectionRequestsScreen(chat, onBack = { connectionRequestsOpen = false }, onOpenChat = { handle ->
                connectionRequestsOpen = false
                openChatHandle = handle
            })
        }
        return
    }

    if (subscriptionOpen) {
        // Credits overlay with its own back row. weight(1f) on the content box gives
        // SubscriptionScreen all the height left below the 48dp header.
        Column(Modifier.fillMaxSize().vaultBackdrop(palette.tokens).windowInsetsPadding(WindowInsets.systemBars)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { subscriptionOpen = false }) {
                    Icon(painterResource(R.drawable.lucide_chevron_left), "Back", tint = palette.gold)
                }
                Text("Credits", Modifier.padding(start = 4.dp), color = palette.gold, fontSize = 18.sp, fontWeight = FontWeight.Black)
            }
            // SubscriptionScreen is given only the store and has no way to close this overlay;
            // only the back button clears subscriptionOpen.
            Box(Modifier.fillMaxWidth().weight(1f)) { SubscriptionScreen(chat) }
        }
        return
    }

    // Hidden secret list, shown only while unlocked.
    if (secretOpen && chat.secretUnlocked) {
        Column(Modifier.fillMaxSize().vaultBackdrop(palette.tokens).windowInsetsPadding(WindowInsets.systemBars)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { secretOpen = false }) {
                    Icon(painterResource(R.drawable.lucide_chevron_left), "Back", tint = palette.gold)
                }
                Text("Secret chats", Modifier.padding(start = 4.dp), color = palette.gold, fontSize = 18.sp, fontWeight = FontWeight.Black)
            }
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // Opening a chat or group from here sets a higher-priority flag while secretOpen
                // stays true, so Back from it returns to this list as long as it is still
                // unlocked.
                SecretChatListScreen(chat, onOpen = { openChatHandle = it }, onOpenGroup = { openGroup = it })
            }
        }
        return
    }

    if (hiddenPinOpen) {
        // This is not followed by a return, so the dialog is composed together with the shell
        // below. A successful unlock closes it and asks for the secret list on the next
        // recomposition.
        HiddenPinDialog(
            chat,
            onCancel = { hiddenPinOpen = false },
            onUnlocked = {
                hiddenPinOpen = false
                secretOpen = true
            },
        )
    }

    // Main shell, reached only when no overlay above took over.
    Column(Modifier.fillMaxSize().vaultBackdrop(palette.tokens).windowInsetsPadding(WindowInsets.systemBars)) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The "VAULT" wordmark opens the secret list, asking for the PIN first while locked.
            Text(
                "VAULT",
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .semantics {
                        contentDescription = "Secret chats"
                        role = Role.Button
                    }
                    .clickable {
                        if (chat.secretUnlocked) {
                            secretOpen = true
                        } else {
                            hiddenPinOpen = true
                        }
                    }
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                color = palette.gold,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
            )
            if (tab == Tab.Chats) {
                // Opens the same new-chat picker that the "New chat" menu item opens. Like the
                // plus menu, it is shown only on the Chats tab.
                VaultIconButton({ newChatPickerOpen = true }, "Contacts", Modifier, true) {
                    Icon(painterResource(R.drawable.lucide_users_round), stringRes(R.string.acc_contacts), tint = palette.gold)
                }
            }
            // The weighted spacer pushes the credit pill and plus menu to the right edge.
            Spacer(Modifier.weight(1f))
            // Opens the same credits overlay that the AI tab's onOpenCredits uses.
            CreditPill(onClick = { subscriptionOpen = true })
            if (tab == Tab.Chats) {
                Spacer(Modifier.width(4.dp))
                Box {
                    VaultIconButton({ newChatMenuOpen = true }, "New chat or group") {
                        Icon(painterResource(R.drawable.lucide_plus), stringRes(R.string.acc_new_chat), tint = palette.gold)
                    }
                    // The menu is anchored to the surrounding Box, so it opens next to the plus
                    // button. Each item closes the menu before it raises its target flag.
                    DropdownMenu(
                        expanded = newChatMenuOpen,
                        onDismissRequest = { newChatMenuOpen = false },
                        containerColor = palette.tokens.surfaceStrong,
                    ) {
                        DropdownMenuItem(
                            text = { Text("New chat") },
                            onClick = {
                                newChatMenuOpen = false
                                newChatPickerOpen = true
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("New group") },
                            onClick = {
                                newChatMenuOpen = false
                                newGroupOpen = true
                            },
                        )
                    }
                }
            }
        }

        // The product switcher appears only on these two tabs. Inside, any tab other than Channels
        // maps to the Chats section, so on the Chats tab the Chats section is highlighted.
        if (tab == Tab.Chats || tab == Tab.Channels) {
            val section = when (tab) {
                Tab.Channels -> ProductSection.Channels
                else -> ProductSection.Chats
            }
            VaultProductNavigation(section) { selected ->
                when (selected) {
                    ProductSection.Chats -> tab = Tab.Chats
                    ProductSection.Channels -> tab = Tab.Channels
                    // This section changes no tab; it hands a fixed address to the platform URI
                    // handler, and the shell stays as it was.
                    ProductSection.VPN -> uriHandler.openUri("https://secure-tunnel.example")
                    // Selecting these sections does nothing. They are also marked as coming soon
                    // inside VaultProductNavigation.
                    ProductSection.Business, ProductSection.Browser -> Unit
                }
            }
        }

        // weight(1f) lets the active tab body fill the height between the header area and the 64dp
        // tab strip.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            when (tab) {
                Tab.Chats -> ChatListScreen(
                    chat = chat,
                    onOpen = { openChatHandle = it },
                    onOpenConcierge = { aiChat = Triple("perplexity", conciergeName, null) },
                    onOpenAgent = { handle, displayName -> aiChat = Triple(handle, displayName, null) },
                    onOpenGroup = { openGroup = it },
                    onFindFriends = { findFriendsOpen = true },
                )
                Tab.Calls -> CallsScreen(chat)
                Tab.Channels -> ChannelsScreen(chat, onOpen = { openChannel = it })
                Tab.AI -> AITabScreen(
                    chat,
                    onOpenChat = { handle, name, photo -> aiChat = Triple(handle, name, photo) },
                    onOpenCredits = { subscriptionOpen = true },
                )
                // Opening a chat from Settings also switches to the Chats tab, so Back from that
                // chat lands on the chat list instead of Settings.
                Tab.Settings -> SettingsScreen(VaultApp.instance.auth, chat, onOpenChat = { handle ->
                    tab = Tab.Chats
                    openChatHandle = handle
                })
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .background(palette.rowBg)
                .height(64.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val context = LocalContext.current
            // Tab strip entries follow the declaration order of Tab, and each takes an equal share
            // of the width through weight(1f).
            Tab.values().forEach { item ->
                val selected = item == tab
                // The selected tab uses the selection text colour for both icon and label, and the
                // others use the dim text colour.
                val tint = if (selected) palette.tokens.selectionText else palette.dimText
                Column(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp, vertical = 4.dp)
                        .vaultSelectionSurface(palette.tokens, selected, 14f)
                        .clickable { tab = item }
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Tab icons are loaded through Coil from their drawable resource URI.
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data("android.resource://${context.packageName}/${item.iconRes}")
                            .build(),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        colorFilter = ColorFilter.tint(tint),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringRes(item.titleRes).uppercase(),
                        color = tint,
                        fontSize = 10.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.4.sp,
                    )
                }
            }
        }
    }

    // Composed after the shell so it is drawn over it. Each action closes the picker first and
    // then raises one flag, so at most one destination is opened.
    if (newChatPickerOpen) {
        NewChatPicker(
            store = chat,
            onDismiss = { newChatPickerOpen = false },
            onOpenChat = { handle ->
                newChatPickerOpen = false
                openChatHandle = handle
            },
            onFindFriends = {
                newChatPickerOpen = false
                findFriendsOpen = true
            },
            onSearchByHandle = {
                newChatPickerOpen = false
                userSearchOpen = true
            },
            onConnectionRequests = {
                newChatPickerOpen = false
                connectionRequestsOpen = true
            },
        )
    }

}

/** Resolve a R.string id at composition time. */
@Composable
private fun stringRes(id: Int): String = stringResource(id)

/**
 * Horizontally scrolling product switcher. Sections marked as coming soon are shown but not clickable.
 */
@Composable
private fun VaultProductNavigation(section: ProductSection, onSelect: (ProductSection) -> Unit) {
    // Draws one tile per ProductSection in declaration order, and the row scrolls sideways when
    // the tiles do not fit.
    val palette = LocalVaultPalette.current

    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ProductSection.values().forEach { item ->
            val selected = item == section
            // The Browser tile is wider, 150dp against 112dp for the others, and every tile is
            // 54dp tall and highlighted when it matches section.
            val base = Modifier
                .width(if (item == ProductSection.Browser) 150.dp else 112.dp)
                .height(54.dp)
                .vaultSelectionSurface(palette.tokens, selected, 16f)

            // For example, a coming-soon section labelled "Browser" is announced as "Browser,
            // coming soon", while the visible text stays the bare label.
            val label = if (item.comingSoon) "${item.label}, coming soon" else item.label
            // Every tile is exposed as a tab with its spoken label. Coming-soon tiles get only the
            // inner padding and no click handler, so they keep the same layout but never call
            // onSelect.
            val clickable = base.semantics { role = Role.Tab; contentDescription = label }
                .then(
                    if (item.comingSoon) Modifier.padding(horizontal = 10.dp, vertical = 8.dp)
                    else Modifier
                        .clickable { onSelect(item) }
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                )
            Column(clickable, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Text(
                    item.label,
                    color = if (selected) palette.tokens.selectionText else palette.dimText,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.Black else FontWeight.Bold,
                    maxLines = 1,
                )
                // The extra small tag under the label makes the disabled state visible as well as
                // spoken.
                if (item.comingSoon) Text("COMING SOON", color = palette.dimText, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            }
        }
    }
}

/**
 * Centred block with the uppercased name in gold over the localized coming-soon text, padded by
 * 32dp on every side.
 */
@Composable
private fun ComingSoonPlaceholder(name: String) {
    val palette = LocalVaultPalette.current
    Column(
        Modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(name.uppercase(), color = palette.gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(stringRes(R.string.placeholder_coming_soon), color = palette.dimText, fontSize = 13.sp)
    }
}
