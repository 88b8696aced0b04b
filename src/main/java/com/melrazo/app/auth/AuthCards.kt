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

/** Raised card: the sign-in form on the palette's highlighted surface. */
@Composable
fun FancyAuthCard(
    identifier: String, otp: String, codeHint: String, onIdentifier: (String) -> Unit, loading: Boolean,
    onRequestCode: () -> Unit, onVerify: () -> Unit, onSignUpSend: () -> Unit, onSignUpVerify: () -> Unit,
    enabled: Boolean, hasCode: Boolean, handleFocusSeq: Int,
) = AuthCardBody(
    Modifier.vaultCard(LocalVaultPalette.current.tokens, raised = true, radius = 26f),
    identifier, otp, codeHint, onIdentifier, loading, onRequestCode, onVerify, onSignUpSend, onSignUpVerify,
    enabled, hasCode, handleFocusSeq,
)

/** Flat card with square corners and a hairline edge. */
@Composable
fun IndustrialAuthCard(
    identifier: String, otp: String, codeHint: String, onIdentifier: (String) -> Unit, loading: Boolean,
    onRequestCode: () -> Unit, onVerify: () -> Unit, onSignUpSend: () -> Unit, onSignUpVerify: () -> Unit,
    enabled: Boolean, hasCode: Boolean, handleFocusSeq: Int,
) = AuthCardBody(
    Modifier.border(1.dp, LocalVaultPalette.current.tokens.edge),
    identifier, otp, codeHint, onIdentifier, loading, onRequestCode, onVerify, onSignUpSend, onSignUpVerify,
    enabled, hasCode, handleFocusSeq,
)

/** Plain card with wide rounded corners. */
@Composable
fun SoftAuthCard(
    identifier: String, otp: String, codeHint: String, onIdentifier: (String) -> Unit, loading: Boolean,
    onRequestCode: () -> Unit, onVerify: () -> Unit, onSignUpSend: () -> Unit, onSignUpVerify: () -> Unit,
    enabled: Boolean, hasCode: Boolean, handleFocusSeq: Int,
) = AuthCardBody(
    Modifier.vaultCard(LocalVaultPalette.current.tokens, radius = 32f),
    identifier, otp, codeHint, onIdentifier, loading, onRequestCode, onVerify, onSignUpSend, onSignUpVerify,
    enabled, hasCode, handleFocusSeq,
)

/**
 * Before a code is sent: the identifier and the sign-in / sign-up send buttons. Once [hasCode]:
 * the hint, the code and the two verify buttons. A new [handleFocusSeq] focuses the identifier.
 */
@Composable
private fun AuthCardBody(
    modifier: Modifier,
    identifier: String, otp: String, codeHint: String, onIdentifier: (String) -> Unit, loading: Boolean,
    onRequestCode: () -> Unit, onVerify: () -> Unit, onSignUpSend: () -> Unit, onSignUpVerify: () -> Unit,
    enabled: Boolean, hasCode: Boolean, handleFocusSeq: Int,
) {
    val palette = LocalVaultPalette.current
    val focus = remember { FocusRequester() }
    Column(modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!hasCode) {
            Column(Modifier.focusRequester(focus)) {
                HairlineTextField(identifier, onIdentifier, "@handle or +phone", KeyboardType.Ascii, ImeAction.Done, enabled, onRequestCode)
            }
            VaultButton("SEND CODE", onRequestCode, Modifier.fillMaxWidth(), enabled = enabled && !loading)
            VaultButton("CREATE & SEND CODE", onSignUpSend, Modifier.fillMaxWidth(), VaultButtonKind.Secondary, enabled && !loading)
        } else {
            Text(codeHint, color = palette.tokens.text2, fontSize = 13.sp)
            Text(otp, color = palette.tokens.text, fontSize = 22.sp, letterSpacing = 6.sp)
            VaultButton("SIGN IN", onVerify, Modifier.fillMaxWidth(), enabled = enabled && !loading)
            VaultButton("VERIFY NEW ACCOUNT", onSignUpVerify, Modifier.fillMaxWidth(), VaultButtonKind.Secondary, enabled && !loading)
        }
    }
    LaunchedEffect(handleFocusSeq) { if (handleFocusSeq > 0 && !hasCode) focus.requestFocus() }
}
