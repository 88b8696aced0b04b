/*
 * Posts the provider and model id as JSON to the vault_set_model_pref RPC with authed headers. On
 * success confirmedId takes the model id; on any exception selectedId goes back to prev. Either
 * way busy ends false.
 */
package com.melrazo.app.chat

import com.melrazo.app.VaultConfig
import androidx.compose.runtime.MutableState
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Writes the model preference server-side; confirms the pill only on success
 * and reverts the selection on a denied/failed RPC. */
internal suspend fun setModelPref(provider: String, model: ListableModel, prev: String?,
                                  confirmedId: MutableState<String?>,
                                  selectedId: MutableState<String?>,
                                  busy: MutableState<Boolean>) {
    // Any exception from the request, the status check or body reading goes to onFailure instead
    // of propagating.
    runCatching {
        val body = JsonObject(
            mapOf(
                "p_provider" to JsonPrimitive(provider),
                "p_model_id" to JsonPrimitive(model.model_id)
            )
        )
        val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_set_model_pref") {
            contentType(ContentType.Application.Json)
            setBody(body)
            SupabaseAPI.authedHeaders(this)
        }
        // This runs before confirmedId changes, so confirmation waits on the check passing.
        SupabaseAPI.ensureOk(response)
        response.body<Unit>()
        confirmedId.value = model.model_id                // pill confirms only on success
    }.onFailure {
        selectedId.value = prev                           // revert the selection
    }
    // This sits outside runCatching, so busy is cleared after both success and failure.
    busy.value = false
}
