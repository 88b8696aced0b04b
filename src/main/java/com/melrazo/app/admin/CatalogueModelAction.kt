package com.melrazo.app.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Binds the state holders once so a handler supplies only the chosen model. `selected` travels
 * with the catalogue state.
 */
internal class CatalogueModelAction(private val scope: CoroutineScope, private val err: MutableState<String?>, private val loading: MutableState<Boolean>, private val models: MutableState<List<CatModel>>, private val updatedAt: MutableState<Long?>, private val audit: MutableState<List<ModelAuditRow>>, private val selected: MutableState<CatModel?>) : (CatModel) -> Unit {
    override fun invoke(m: CatModel) = runCatalogueModelAction(scope, err, loading, models, updatedAt, audit, selected, m)
}
