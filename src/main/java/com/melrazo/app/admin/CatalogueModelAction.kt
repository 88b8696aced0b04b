/*
 * Turns runCatalogueModelAction into a plain (CatalogueModel) -> Unit callback, binding the
 * coroutine scope and every shared catalogue state once so callers pass only the chosen model.
 */
package com.melrazo.app.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CatalogueModelAction(private val scope: CoroutineScope, private val err: MutableState<String?>, private val loading: MutableState<Boolean>, private val models: MutableState<List<CatalogueModel>>, private val updatedAt: MutableState<Long?>, private val audit: MutableState<List<ModelAuditRow>>, private val selected: MutableState<CatalogueModel?>) : (CatalogueModel) -> Unit {
    /**
     * Each call forwards the same captured states plus m; runCatalogueModelAction decides what
     * changes.
     */
    override fun invoke(m: CatalogueModel) = runCatalogueModelAction(scope, err, loading, models, updatedAt, audit, selected, m)
}
