/*
 * Shows one of three auth card layouts through CardThemeSwitch, chosen by palette, and gives every
 * one the same sign-in values and callbacks. The card owns no state. identifier, otp, codeHint,
 * loading, enabled and hasCode arrive as plain values, and user actions leave through the
 * callbacks, so every change happens in the caller.
 */
package com.melrazo.app.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melrazo.app.ui.theme.VaultPalette

@Composable
fun SignInFormPart(
    palette: VaultPalette,
    identifier: String,
    otp: String,
    codeHint: String,
    onIdentifier: (String) -> Unit,
    loading: Boolean,
    onRequestCode: () -> Unit,
    onVerify: () -> Unit,
    onSignUpSend: () -> Unit,
    onSignUpVerify: () -> Unit,
    enabled: Boolean,
    hasCode: Boolean,
    handleFocusSeq: Int,
) {
    // Each lambda receives identical arguments, including handleFocusSeq, which is passed through
    // unchanged. A parameter added to one card must also be passed in the other two lambdas, or
    // the layouts will behave differently.
    com.melrazo.app.ui.theme.CardThemeSwitch(
        palette,
        modifier = Modifier.fillMaxWidth(),
        fancy = {
            FancyAuthCard(
                identifier = identifier,
                otp = otp,
                codeHint = codeHint,
                onIdentifier = onIdentifier,
                loading = loading,
                onRequestCode = onRequestCode,
                onVerify = onVerify,
                onSignUpSend = onSignUpSend,
                onSignUpVerify = onSignUpVerify,
                enabled = enabled,
                hasCode = hasCode,
                handleFocusSeq = handleFocusSeq,
            )
        },
        industrial = {
            IndustrialAuthCard(
                identifier = identifier,
                otp = otp,
                codeHint = codeHint,
                onIdentifier = onIdentifier,
                loading = loading,
                onRequestCode = onRequestCode,
                onVerify = onVerify,
                onSignUpSend = onSignUpSend,
                onSignUpVerify = onSignUpVerify,
                enabled = enabled,
                hasCode = hasCode,
                handleFocusSeq = handleFocusSeq,
            )
        },
        softModern = {
            SoftAuthCard(
                identifier = identifier,
                otp = otp,
                codeHint = codeHint,
                onIdentifier = onIdentifier,
                loading = loading,
                onRequestCode = onRequestCode,
                onVerify = onVerify,
                onSignUpSend = onSignUpSend,
                onSignUpVerify = onSignUpVerify,
                enabled = enabled,
                hasCode = hasCode,
                handleFocusSeq = handleFocusSeq,
            )
        },
    )
}
