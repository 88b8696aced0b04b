/*
 * Builds the subscription and billing screen. It keeps the chosen billing interval, the current
 * error message and the running action as Compose state, then hands them to BillingContent inside
 * a SettingsScaffold. The interval survives recreation through rememberSaveable, while the error
 * and busy state reset. The scaffold body stays empty until a billing config is present.
 */
package com.melrazo.app.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.melrazo.app.ui.theme.SettingsScaffold
import com.melrazo.app.ui.theme.rememberVaultPalette

@Composable
private fun SubscriptionScreen(
    config: BillingConfigResponse?,
    onBack: () -> Unit,
    purchasesAvailable: Boolean,
    isDarkMode: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette = rememberVaultPalette(isDarkMode)
    // Starts as "monthly"; BillingContent's chips only ever set "monthly" or "annual".
    val billingInterval = rememberSaveable { mutableStateOf("monthly") }
    val actionErrorMessage = remember { mutableStateOf<String?>(null) }
    // Non-null while an action runs; BillingContent disables every plan button then.
    val busyAction = remember { mutableStateOf<String?>(null) }

    val openPortal: () -> Unit = {
        openPortal(scope, { busyAction.value = it }, context) { actionErrorMessage.value = it }
    }

    SettingsScaffold(
        title = "SUBSCRIPTION & BILLING",
        onBack = {
            onBack()
        },
        isDarkMode = isDarkMode,
    ) {
        config?.let { value ->
            BillingCard(palette) {
                BillingContent(
                    context = context,
                    plan = value,
                    billingInterval = billingInterval,
                    purchasesAvailable = purchasesAvailable,
                    busyAction = busyAction,
                    errorMessage = actionErrorMessage,
                    scope = scope,
                    palette = palette,
                )
            }
        }
    }
}
