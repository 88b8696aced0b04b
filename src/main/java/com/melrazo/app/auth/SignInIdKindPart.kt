/*
 * Draws the identifier input of the sign-in form in one of two forms, chosen by
 * palette.authFancyCard. One form has a kind row and a field whose placeholder and keyboard follow
 * the kind. The other has a fixed PHONE label and a single phone field. Both fields call onSubmit
 * on the keyboard's Done action.
 */
package com.melrazo.app.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.ui.theme.VaultPalette

@Composable
fun SignInIdKindPart(
    palette: VaultPalette,
    kind: IdKind,
    onKind: (IdKind) -> Unit,
    suCountryCode: String,
    onSuCountryCode: (String) -> Unit,
    suPhone: String,
    onSuPhone: (String) -> Unit,
    enabled: Boolean,
    onSubmit: () -> Unit,
) {
    // The yes branch binds the kind row to suCountryCode and its text field to suPhone. The no
    // branch binds its only field to suCountryCode, so which state holds the typed number depends
    // on palette.authFancyCard.
    com.melrazo.app.ui.theme.BrandFeatureSwitch(
        palette,
        condition = palette.authFancyCard,
        modifier = Modifier.fillMaxWidth(),
        yes = {
            FancyIdKindRow(
                palette = palette,
                kind = kind,
                onKind = onKind,
                identifier = suCountryCode,
                onIdentifier = onSuCountryCode,
                enabled = enabled,
            )
            Spacer(Modifier.height(6.dp))
            val pl =
                if (kind == IdKind.Email) {
                    // first() throws on an empty list, so each placeholder list must hold at least
                    // one entry. Only that first entry is shown, so the placeholder changes only
                    // when kind changes.
                    SIGN_IN_EMAIL_PLACEHOLDERS.first()
                } else {
                    // Any kind other than Email gets the phone placeholder, which matches the
                    // phone keyboard chosen for that case below.
                    SIGN_IN_PHONE_PLACEHOLDERS.first()
                }
            HairlineTextField(
                value = suPhone,
                onValue = onSuPhone,
                placeholder = pl,
                keyboardType = if (kind == IdKind.Email) KeyboardType.Email else KeyboardType.Phone,
                imeAction = ImeAction.Done,
                enabled = enabled,
                onDone = onSubmit,
            )
        },
        no = {
            // Phone only, without a kind toggle.
            BrandComp(
                palette,
                shapeRole = ShapeRole.Small,
                borderColorRole = BorderRole.Border,
                contentPadding = 12.dp,
                modifier = Modifier.fillMaxWidth(),
                content = {
                    Text("PHONE", color = palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                },
            )
            Spacer(Modifier.height(6.dp))
            // Country code and number share one field.
            HairlineTextField(
                value = suCountryCode,
                onValue = onSuCountryCode,
                placeholder = "e.g. +1 4155550100",
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Done,
                enabled = enabled,
                onDone = onSubmit,
            )
        },
    )
}
