/*
 * Wraps eight Compose states in one callable object, so a caller can refresh them by invoking it
 * with no arguments. Each call passes every held state to refresh in a fixed order.
 */
package com.melrazo.app.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class AdminHealthRefresh(
    private val err: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val raw: MutableState<JsonObject?>,
    private val updatedAt: MutableState<Long>,
    private val perDay: MutableState<List<PerDay>>,
    private val perHour: MutableState<List<PerHour>>,
    private val bySfu: MutableState<List<BySfuBar>>,
    private val recent: MutableState<List<RecentCall>>,
) {
    /**
     * Suspending, so it must run in a coroutine. It returns nothing, so results reach callers only
     * through the passed-in states.
     */
    suspend operator fun invoke() {
        refresh(err, loading, raw, updatedAt, perDay, perHour, bySfu, recent)
    }
}
