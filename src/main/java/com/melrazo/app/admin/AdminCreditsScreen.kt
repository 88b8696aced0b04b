/*
 * Runs the Credits tab of the admin console: it loads one member's credit ledger and grants that
 * member credits. All form and result state lives in remembered MutableStates that are passed into
 * loadLedger, which replaces the rows and marks the handle as loaded. The GRANT button calls the
 * vault_admin_grant_credits RPC, clears amount and notes on success and then calls loadLedger
 * again for the same handle, so the new row and balance show. Load and grant failures both write
 * to the one err state, and only a later successful load clears it. CreditsField is the
 * single-line input shared by every field.
 */
package com.melrazo.app.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

/** The ledger kinds a grant may be booked under, each with the line the form shows for it. */
private val grantKinds = listOf(
    GrantKind("support", "Goodwill from support"),
    GrantKind("refund", "Refund for a failed reply"),
    GrantKind("promo", "Promotion or referral bonus"),
)

/**
 * The admin console's Credits tab: loads one member's credit ledger, newest first, and grants them
 * credits. The balance shown is the newest row's balance_after, so a member with no rows shows 0.
 */
@Composable
fun AdminCreditsScreen() {
    // Holds the raw text of the field; grants go to the loaded handle instead, so editing this
    // field changes nothing until LOAD is tapped again.
    val handle = remember { mutableStateOf("") }
    // Replaced as a whole by each successful load, newest row first.
    val rows = remember { mutableStateOf<List<CreditLedgerRow>>(emptyList()) }
    val err = remember { mutableStateOf<String?>(null) }
    // The handle whose ledger is on screen; the grant form stays hidden until one has loaded.
    val loaded = remember { mutableStateOf<String?>(null) }
    // Kept as typed text and parsed only when GRANT is tapped.
    val amount = remember { mutableStateOf("") }
    // Set only from grantKinds entries, so the highlight check in the chip row always matches one
    // of them.
    val kind = remember { mutableStateOf(grantKinds.first()) }
    val notes = remember { mutableStateOf("") }
    // The scope is tied to this composition, so loads and grants still running when the screen
    // leaves are cancelled.
    val scope = rememberCoroutineScope()
    // Each tap launches a separate load, so two quick taps run two loads and the one that finishes
    // last sets the rows.
    val load = { h: String -> scope.launch { loadLedger(h, rows, err, loaded) } }

    // Items run in this order: the handle row, the error, the loaded member's card, the empty
    // notice, then one row per ledger entry.
    LazyColumn(
        Modifier.fillMaxSize().background(AdminColors.bg),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { CreditsField(handle, "Member handle") }
                // A leading "@" is dropped, since handles are shown and typed with one elsewhere.
                Text(
                    "LOAD",
                    color = AdminColors.gold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clickable { load(handle.value.trim().removePrefix("@")) }
                        .padding(10.dp),
                )
            }
        }
        // The error sits above the ledger; a failed grant leaves the form as typed under it.
        err.value?.let { e -> item { ErrorBanner(e)(this) } }
        // Uses h, the handle of the last successful load, for both the heading and the grant,
        // never the text currently in the field.
        loaded.value?.let { h ->
            item {
                AdminCard(Modifier.padding(horizontal = 14.dp)) {
                    // With rows newest first, a newest balance_after of 120 gives "@h · balance
                    // 120", and an empty ledger gives 0.
                    Text(
                        "@$h · balance ${rows.value.firstOrNull()?.balanceAfter ?: 0}",
                        color = AdminColors.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    AdminSectionHeader("GRANT CREDITS", Modifier.padding(top = 8.dp))
                    // KeyboardType.Number only picks the keyboard, so the text may still hold
                    // anything and is checked on GRANT.
                    CreditsField(amount, "Amount", KeyboardType.Number)
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp)) {
                        grantKinds.forEach { k ->
                            Text(
                                k.id.uppercase(),
                                color = if (kind.value == k) AdminColors.gold else AdminColors.faint,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier
                                    .clickable { kind.value = k }
                                    .padding(end = 14.dp),
                            )
                        }
                    }
                    // Shows the blurb of the kind picked now, and it changes as soon as another
                    // chip is tapped.
                    Text(kind.value.blurb, color = AdminColors.dim, fontSize = 11.sp)
                    CreditsField(notes, "Notes (logged to the ledger)")
                    Text(
                        "GRANT",
                        color = AdminColors.onGold,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .background(AdminColors.goldFill, RoundedCornerShape(8.dp))
                            .clickable {
                                // A negative amount passes, as a deduction; zero would only log an
                                // empty row.
                                val n = amount.value.trim().toIntOrNull()
                                // For example " -5 " trims to -5 and passes, while "2.5", "abc"
                                // and "0" all set the error and send nothing.
                                if (n == null || n == 0) {
                                    err.value = "Enter a whole number of credits."
                                    return@clickable
                                }
                                // The grant runs in the screen scope, so tapping twice before the
                                // first call returns sends two grants.
                                scope.launch {
                                    try {
                                        val res = AdminApi.rpcObject(
                                            "vault_admin_grant_credits",
                                            mapOf(
                                                "p_handle" to JsonPrimitive(h),
                                                "p_amount" to JsonPrimitive(n),
                                                "p_kind" to JsonPrimitive(kind.value.id),
                                                "p_notes" to JsonPrimitive(notes.value.trim()),
                                            ),
                                        )
                                        // A refused grant comes back as 200 with an error field
                                        // (a non-admin gets "not authorized"), not as an HTTP failure.
                                        val code = res.str("error")
                                        // A missing or empty error field counts as success.
                                        if (!code.isNullOrEmpty()) {
                                            err.value = if (code == "not authorized") {
                                                "Not authorized — admin role required."
                                            } else {
                                                // Any other error code is shown as the backend sent
                                                // it.
                                                code
                                            }
                                            return@launch
                                        }
                                        // The kind stays picked for the next grant; amount and notes do not.
                                        amount.value = ""
                                        // Both fields are cleared before the reload, so they stay
                                        // empty even if that reload fails.
                                        notes.value = ""
                                    } catch (e: Throwable) {
                                        // Cancellation is rethrown so that leaving the screen
                                        // stops the coroutine instead of showing an error.
                                        if (e is kotlinx.coroutines.CancellationException) throw e
                                        err.value = e.message ?: "Grant failed"
                                        return@launch
                                    }
                                    // Reloaded only after a good grant, so the new row and balance show.
                                    loadLedger(h, rows, err, loaded)
                                }
                            }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                    )
                }
            }
            // This notice appears only after a successful load, so it cannot be mistaken for a
            // failed one.
            if (rows.value.isEmpty()) {
                item {
                    Text(
                        "No ledger rows.",
                        color = AdminColors.faint,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 14.dp),
                    )
                }
            }
        }
        // Keys must be unique within the list, as Compose requires; they come from each row's id,
        // which strOr turns into "" when the field is missing.
        items(rows.value, key = { it.id }) { r ->
            Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // A delta of 5 shows "+5" in green, -3 shows "-3" in red through its own sign, and
                // 0 shows "0" in red.
                Text(
                    if (r.delta > 0) "+${r.delta}" else "${r.delta}",
                    color = if (r.delta > 0) AdminColors.green else AdminColors.red,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(end = 10.dp),
                )
                Column(Modifier.weight(1f)) {
                    // The notes part is added only when it is non-empty, giving "refund · src"
                    // rather than "refund · src · ".
                    Text(
                        "${r.kind} · ${r.source}${if (r.notes.isNotEmpty()) " · ${r.notes}" else ""}",
                        color = AdminColors.text,
                        fontSize = 11.sp,
                    )
                    // take(16) keeps an ISO timestamp's date and minutes: "2024-05-01 13:45".
                    Text(
                        "${r.createdAt.take(16).replace('T', ' ')} · balance ${r.balanceAfter}",
                        color = AdminColors.dim,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

/** One single-line admin text field bound to [state], with [hint] shown while it is empty. */
@Composable
private fun CreditsField(state: MutableState<String>, hint: String, type: KeyboardType = KeyboardType.Text) {
    // The Box supplies the rounded fill and inner padding, since BasicTextField draws no
    // decoration of its own.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .background(AdminColors.surface2, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp),
    ) {
        // The hint is drawn inside decorationBox behind the text, and it disappears once the state
        // holds any character.
        BasicTextField(
            value = state.value,
            onValueChange = { state.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = AdminColors.text, fontSize = 13.sp),
            cursorBrush = SolidColor(AdminColors.gold),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = type),
            decorationBox = { inner ->
                if (state.value.isEmpty()) Text(hint, color = AdminColors.faint, fontSize = 13.sp)
                inner()
            },
        )
    }
}

/**
 * Reads [handle]'s latest 200 ledger rows, newest first. On success [loaded] names the handle and
 * the error clears; on a failure the rows already shown stay, under the error.
 */
private suspend fun loadLedger(
    handle: String,
    rows: MutableState<List<CreditLedgerRow>>,
    err: MutableState<String?>,
    loaded: MutableState<String?>,
) {
    try {
        // The filter value packs the operator and the handle into one string, eq.<handle>, so the
        // query matches one member exactly.
        val arr = AdminApi.selectArray(
            table = "credit_ledger",
            select = "id,delta,kind,source,notes,balance_after,created_at",
            filters = mapOf("handle" to "eq.$handle"),
            // Newest first, so the first row's balance_after is the member's balance even when
            // older rows fall past the limit.
            order = "created_at.desc",
            limit = 200,
        )
        // Elements that are not objects are dropped, and missing or mistyped fields become "" or 0
        // through strOr and intOr.
        rows.value = arr.mapNotNull { it.asObj() }.map {
            CreditLedgerRow(
                it.strOr("id"),
                it.intOr("delta"),
                it.strOr("kind"),
                it.strOr("source"),
                it.strOr("notes"),
                it.intOr("balance_after"),
                it.strOr("created_at"),
            )
        }
        // Set only on success, so a failed load of a new handle keeps the previous handle's card
        // and rows on screen, and GRANT still targets that previous handle.
        loaded.value = handle
        err.value = null
    } catch (e: Throwable) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        // A Throwable with no message falls back to a fixed text, so the banner is never blank.
        err.value = e.message ?: "Failed to load the ledger"
    }
}
