/*
 * Keeps the admin catalogue's shared Compose states and, when invoked from a coroutine, refreshes
 * them through two fetch steps.
 */
package com.melrazo.app.admin

import androidx.compose.runtime.MutableState

// Loads the model list first, then the audit log.
internal class CatalogueLoader(private val err: MutableState<String?>, private val loading: MutableState<Boolean>, private val models: MutableState<List<CatalogueModel>>, private val updatedAt: MutableState<Long?>, private val audit: MutableState<List<ModelAuditRow>>) {
    suspend operator fun invoke() {
        fetchList(err, loading, models, updatedAt)
        // Runs only after fetchList has returned, and is skipped entirely if fetchList throws.
        fetchAudit(audit)
    }
}
