/*
 * Runs the admin console: the screen keeps the selected tab, the member list, a loading flag and
 * one error message, and it loads members once when it first appears. The Members tab's reload,
 * update and delete callbacks each launch a coroutine that runs a private helper. Each helper
 * reports back only through setter lambdas that write the screen's state. Update and delete finish
 * by reloading the list, so the rows shown always come from a fresh fetch, and all three
 * operations share the same error slot.
 */
package com.melrazo.app.admin

import com.melrazo.app.VaultConfig
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultTheme
import com.melrazo.app.ui.theme.vaultSelectionSurface
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Six-tab segmented control over member management + observability.

@Composable
fun AdminConsoleScreen(chat: ChatStore, onClose: () -> Unit) {
    VaultTheme(darkTheme = true) {
    // This scope belongs to the composition, so coroutines launched from the member callbacks are
    // cancelled when the console leaves composition.
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(AdminTab.Dashboard) }
    var members by remember { mutableStateOf<List<AdminMember>>(emptyList()) }
    // Starts true so the first frame shows the loading state before the initial fetch has even
    // begun.
    var loading by remember { mutableStateOf(true) }
    // Holds the most recent failure from a load, update or delete; each load clears it when it
    // starts.
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the initial fetch runs once per entry into composition and not again on
    // recomposition or tab switches.
    LaunchedEffect(Unit) { loadMembers(loading = { loading = it }, error = { error = it }, members = { members = it }) }

    Column(modifier = Modifier.fillMaxSize().background(AdminColors.bg)) {
        AdminTopBar(onClose = onClose)
        AdminTabBar(tab = tab, onTabSelected = { tab = it })
        HorizontalDivider(thickness = 0.5.dp, color = AdminColors.borderSoft)
        Box(modifier = Modifier.fillMaxSize()) {
            // The member list lives at screen level and survives tab switches, while each other
            // tab's screen is disposed when left and composed anew on return.
            when (tab) {
                AdminTab.Dashboard -> AdminHealthScreen()
                // Every callback passes setters rather than state, so the helpers never touch
                // Compose state directly.
                AdminTab.Members -> MembersTab(
                    members = members,
                    loading = loading,
                    message = error,
                    myHandle = chat.myHandle,
                    onReload = {
                        scope.launch { loadMembers(loading = { loading = it }, error = { error = it }, members = { members = it }) }
                    },
                    onUpdate = { id, status ->
                        scope.launch { updateMember(id = id, status = status, loading = { loading = it }, error = { error = it }, setMembers = { members = it }) }
                    },
                    onDelete = { member ->
                        scope.launch { deleteMember(member = member, loading = { loading = it }, error = { error = it }, setMembers = { members = it }) }
                    },
                )
                AdminTab.Graph -> AdminUserGraphScreen(selfHandle = chat.myHandle)
                AdminTab.Sfu -> AdminSfuControlScreen()
                AdminTab.Catalogue -> AdminModelCatalogueScreen()
                AdminTab.Credits -> AdminCreditsScreen()
            }
        }
    }
    }
}

@Composable
private fun AdminTopBar(onClose: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(AdminColors.bg).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "ADMIN",
            color = AdminColors.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 2.sp,
        )
        // The weighted spacer takes all the free width, which pushes Done to the far right despite
        // the Start arrangement.
        Spacer(Modifier.weight(1f))
        Text(
            "Done",
            color = AdminColors.gold,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable { onClose() }
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}

@Composable
private fun AdminTabBar(tab: AdminTab, onTabSelected: (AdminTab) -> Unit) {
    val palette = LocalVaultPalette.current
    // Horizontal scrolling lets the strip overflow sideways when the tabs at their minimum width
    // exceed the screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AdminColors.surface)
            .horizontalScroll(rememberScrollState())
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Declaration order of the enum sets the left-to-right order of the tabs.
        AdminTab.values().forEach { t ->
            val selected = t == tab
            Column(
                modifier = Modifier
                    .widthIn(min = 86.dp)
                    .vaultSelectionSurface(palette.tokens, selected, radius = 14f)
                    .clickable { onTabSelected(t) }
                    .padding(vertical = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    t.label,
                    color = if (selected) palette.tokens.selectionText else AdminColors.faint,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 0.6.sp,
                )
            }
        }
    }
}

/**
 * On failure the members setter is not called, so the previous list stays visible beside the error
 * text.
 */
private suspend fun loadMembers(
    loading: (Boolean) -> Unit,
    error: (String?) -> Unit,
    members: (List<AdminMember>) -> Unit,
) {
    // Clearing the error here removes a stale message from an earlier failure as soon as a new
    // load begins.
    loading(true); error(null)
    try {
        // Newest members first, at most 1000 rows.
        val builder = HttpRequestBuilder()
        builder.url("${VaultConfig.supabaseURL}/rest/v1/members")
        builder.parameter("select", "id,handle,email,phone,country_code,dob,referral,role,status,invite_code,created_at,auth_user_id")
        builder.parameter("order", "created_at.desc")
        builder.parameter("limit", 1000.toString())
        SupabaseAPI.authedHeaders(builder)
        builder.method = HttpMethod.Get
        val response = HttpStatement(builder, SupabaseAPI.http).execute()
        // This is checked before decoding; anything thrown by the request, this check or decoding
        // lands in the catch below.
        SupabaseAPI.ensureOk(response)
        val result: List<AdminMember> = response.body()
        members(result)
    } catch (t: Throwable) {
        error(t.message ?: "Failed to load members")
    }
    // Sits after the try/catch, so the flag is reset on both success and failure.
    loading(false)
}

private suspend fun updateMember(
    id: String,
    status: String,
    loading: (Boolean) -> Unit,
    error: (String?) -> Unit,
    setMembers: (List<AdminMember>) -> Unit,
) {
    // loadMembers catches its own errors, so this onFailure fires only when the update call itself
    // throws. The loading flag changes only during the reload, not during the update.
    runCatching {
        SupabaseAPI.update(
            table = "members",
            filters = mapOf("id" to "eq.$id"),
            patch = buildJsonObject { put("status", status) },
        )
        // The reload runs only if the update did not throw. Otherwise the list keeps its previous
        // contents and the failure is shown.
        loadMembers(loading, error, setMembers)
    }.onFailure { error(it.message ?: "Failed to update member") }
}

private suspend fun deleteMember(
    member: AdminMember,
    loading: (Boolean) -> Unit,
    error: (String?) -> Unit,
    setMembers: (List<AdminMember>) -> Unit,
) {
    // Best-effort cleanup of push subscriptions, then the member.
    member.auth_user_id?.let {
        // The result is discarded, so a failed subscription delete neither shows an error nor
        // stops the member delete.
        runCatching {
            SupabaseAPI.delete("push_subscriptions", filters = mapOf("auth_user_id" to "eq.$it"))
        }
    }
    runCatching {
        // The row is matched by id, e.g. id=eq.42. As in updateMember, a failed reload reports
        // itself, so onFailure covers only this delete.
        SupabaseAPI.delete("members", filters = mapOf("id" to "eq.${member.id}"))
        // The reload runs only if the member delete did not throw; a failure is shown.
        loadMembers(loading, error, setMembers)
    }.onFailure { error(it.message ?: "Failed to delete member") }
}
