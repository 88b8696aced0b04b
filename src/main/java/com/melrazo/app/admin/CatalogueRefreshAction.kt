/*
 * Wraps runCatalogueRefresh as a no-argument callback, capturing the coroutine scope and the
 * catalogue states so any control can trigger a refresh without holding them.
 */
package com.melrazo.app.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CatalogueRefreshAction(private val scope: CoroutineScope, private val err: MutableState<String?>, private val loading: MutableState<Boolean>, private val models: MutableState<List<CatalogueModel>>, private val updatedAt: MutableState<Long?>, private val audit: MutableState<List<ModelAuditRow>>) : () -> Unit {
    override fun invoke() = runCatalogueRefresh(scope, err, loading, models, updatedAt, audit)
}
