/*
 * Drives a two-step verification from a single button. In the Address step, a click posts the
 * trimmed address under keyName to the sendFn edge function and moves step to Code. In the Code
 * step, it posts the address and code to checkFn and calls onDismiss on success. The caller owns
 * busy, step, address, code and error as MutableState, so this button and the dialog's fields
 * share them. Each request sets busy and clears error first; failures fill error, and busy is
 * always reset at the end.
 */
package com.melrazo.app.settings

import com.melrazo.app.VaultConfig
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.net.uiMessage
import com.melrazo.app.ui.theme.VaultPalette
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Confirm button for the verify dialog. Owns the send-code -> check-code
 * network round trip, with the dialog's address/code/step state as
 * constructor params.
 */
internal class VerifyDialogConfirmButton(
    private val scope: CoroutineScope,
    private val sendFn: String,
    private val keyName: String,
    private val checkFn: String,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val step: MutableState<VerifyStep>,
    private val address: MutableState<String>,
    private val code: MutableState<String>,
    private val error: MutableState<String?>,
    private val palette: VaultPalette,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = remember(scope, sendFn, keyName, checkFn, onDismiss) {
                {
                    // Set before launching so that enabled turns false and the label shows "…"
                    // while the request runs.
                    busy.value = true; error.value = null
                    scope.launch {
                        try {
                            if (step.value == VerifyStep.Address) {
                                val body = buildJsonObject { put(keyName, address.value.trim()) }
                                val r = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/functions/v1/$sendFn") {
                                    contentType(ContentType.Application.Json); setBody(body)
                                    with(SupabaseAPI) { authedHeaders() }
                                }
                                // The parsed body is discarded; any exception from ensureOk or
                                // parsing jumps to the catch and leaves step at Address.
                                SupabaseAPI.ensureOk(r); r.body<JsonObject>()
                                step.value = VerifyStep.Code
                            } else {
                                val body = buildJsonObject {
                                    put(keyName, address.value.trim()); put("code", code.value)
                                }
                                val r = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/functions/v1/$checkFn") {
                                    contentType(ContentType.Application.Json); setBody(body)
                                    with(SupabaseAPI) { authedHeaders() }
                                }
                                SupabaseAPI.ensureOk(r); r.body<JsonObject>()
                                // Reached only if the check request and parsing raised no
                                // exception.
                                onDismiss()
                            }
                        } catch (e: Throwable) {
                            // Falls back to "Failed." so the error slot is never empty.
                            error.value = uiMessage(e, "Failed.")
                        } finally { busy.value = false }
                    }
                }
            },
            enabled = !busy.value && (
                (step.value == VerifyStep.Address && address.value.isNotBlank()) ||
                    (step.value == VerifyStep.Code && code.value.length in 4..10)
                ),
        ) {
            Text(when {
                busy.value -> "…"
                step.value == VerifyStep.Address -> "Send code"
                else -> "Verify"
            }, color = palette.gold)
        }
    }
}
