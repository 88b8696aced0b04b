package com.melrazo.app.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

import com.melrazo.app.ui.theme.VaultPalette

import kotlinx.coroutines.CoroutineScope

/**
 * Draws one member row and its divider for a lazy list position. Index must lie within items.
 */
class MemberItemContent(
    private val items: List<GroupMember>,
    private val iAmAdmin: Boolean,
    private val store: ChatStore,
    private val scope: CoroutineScope,
    private val group: GroupSummary,
    private val palette: VaultPalette,
) : Function4<LazyItemScope?, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope?, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // If the caller gave no state for itemScope, compare it now and record 4 if changed or 2
        // if not.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(itemScope)) 4 else 2)
        }
        // Same for index in the next two bits: 32 if changed, 16 if not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when both itemScope and index are unchanged and the composer allows skipping.
        if (((dirty and 0x93) == 0x92) && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        val member = items[index]
        composer.startReplaceGroup(-223701232)
        // Admins may act on every member except themselves.
        val canManage = iAmAdmin && !member.member_handle.equals(store.myHandle, ignoreCase = true)
        composer.startReplaceGroup(-145758049)
        // The tap handler is rebuilt when scope, store, group or member changes, so it never acts
        // on an earlier member.
        val shouldRecompute = (composer.changedInstance(scope) or composer.changedInstance(store)) or
                composer.changed(group) or
                composer.changed(member)
        var rememberedValue = composer.rememberedValue()
        if ((shouldRecompute || rememberedValue == Composer.Companion.Empty)) {
            rememberedValue = { openMemberActions(scope, store, group, member) }
            composer.updateRememberedValue(rememberedValue)
        }
        composer.endReplaceGroup()
        MemberRow(member, canManage, rememberedValue as () -> Unit, composer, 0)
        // A 0.5 dp divider in the palette border colour follows every row.
        HorizontalDivider(null, 0.5.dp, palette.border, composer, 48, 1)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
