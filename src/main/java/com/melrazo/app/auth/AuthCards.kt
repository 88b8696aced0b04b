package com.melrazo.app.auth

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultButton
import com.melrazo.app.ui.theme.VaultButtonKind
import com.melrazo.app.ui.theme.vaultCard

/**
 * Raised card: the sign-in form on the palette's highlighted surface. See [AuthCardBody] for what
 * it shows and what its callbacks do.
 */
@Composable
fun FancyAuthCard(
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
) = AuthCardBody(
    modifier = Modifier.vaultCard(LocalVaultPalette.current.tokens, raised = true, radius = 26f),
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

/** Flat card with square corners and a hairline edge; the same form as [FancyAuthCard]. */
@Composable
fun IndustrialAuthCard(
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
) = AuthCardBody(
    modifier = Modifier.border(1.dp, LocalVaultPalette.current.tokens.edge),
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

/** Plain card with wide rounded corners; the same form as [FancyAuthCard]. */
@Composable
fun SoftAuthCard(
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
) = AuthCardBody(
    modifier = Modifier.vaultCard(LocalVaultPalette.current.tokens, radius = 32f),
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

/**
 * Before a code is sent: the identifier and the sign-in / sign-up send buttons. Once [hasCode]:
 * the hint, the code and the two verify buttons. A new [handleFocusSeq] focuses the identifier.
 * [onRequestCode] sends a sign-in code, [onSignUpSend] creates the account and sends its code,
 * [onVerify] and [onSignUpVerify] check the code for the one or the other; the buttons are off
 * while [loading].
 */
@Composable
private fun AuthCardBody(
    modifier: Modifier,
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
    val palette = LocalVaultPalette.current
    val focus = remember { FocusRequester() }
    Column(modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!hasCode) {
            Column(Modifier.focusRequester(focus)) {
                HairlineTextField(
                    identifier,
                    onIdentifier,
                    "@handle or +phone",
                    KeyboardType.Ascii,
                    ImeAction.Done,
                    enabled,
                    onRequestCode,
                )
            }
            VaultButton("SEND CODE", onRequestCode, Modifier.fillMaxWidth(), enabled = enabled && !loading)
            VaultButton(
                "CREATE & SEND CODE",
                onSignUpSend,
                Modifier.fillMaxWidth(),
                VaultButtonKind.Secondary,
                enabled && !loading,
            )
        } else {
            Text(codeHint, color = palette.tokens.text2, fontSize = 13.sp)
            Text(otp, color = palette.tokens.text, fontSize = 22.sp, letterSpacing = 6.sp)
            VaultButton("SIGN IN", onVerify, Modifier.fillMaxWidth(), enabled = enabled && !loading)
            VaultButton(
                "VERIFY NEW ACCOUNT",
                onSignUpVerify,
                Modifier.fillMaxWidth(),
                VaultButtonKind.Secondary,
                enabled && !loading,
            )
        }
    }
    // A sequence of 0 has asked for no focus yet; the field is only there before a code is sent.
    LaunchedEffect(handleFocusSeq) { if (handleFocusSeq > 0 && !hasCode) focus.requestFocus() }
}
