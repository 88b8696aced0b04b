package com.melrazo.app.auth

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.ui.theme.VaultPalette
import com.melrazo.app.ui.theme.vaultSelectionSurface

/** Placeholder examples for the identifier field; the first of each is shown. */
val SIGN_IN_EMAIL_PLACEHOLDERS = listOf("you@example.com")
val SIGN_IN_PHONE_PLACEHOLDERS = listOf("+1 415 555 0100")

/** The corner shapes a [BrandComp] can take. */
enum class ShapeRole { Small }

/** The palette colours a [BrandComp]'s edge can take. */
enum class BorderRole { Border }

/**
 * One tab per identifier kind; switching kind clears the identifier typed for the old one.
 * [onKind] gets the tapped kind, [onIdentifier] the cleared identifier.
 */
@Composable
fun FancyIdKindRow(
    palette: VaultPalette,
    kind: IdKind,
    onKind: (IdKind) -> Unit,
    identifier: String,
    onIdentifier: (String) -> Unit,
    enabled: Boolean,
) {
    Row(Modifier.fillMaxWidth()) {
        IdKind.entries.forEach { k ->
            Box(
                Modifier
                    .weight(1f)
                    .clickable(enabled = enabled && k != kind) {
                        onKind(k)
                        if (identifier.isNotEmpty()) onIdentifier("")
                    }
                    .vaultSelectionSurface(palette.tokens, k == kind, 10f)
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(k.name.uppercase(), color = palette.tokens.text, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** A single-line field drawn as an underline; the keyboard action calls [onDone]. */
@Composable
fun HairlineTextField(
    value: String,
    onValue: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    enabled: Boolean,
    onDone: () -> Unit,
) {
    TextField(
        value = value,
        onValueChange = onValue,
        placeholder = { Text(placeholder) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A bordered box in the given shape and border roles around [content]. */
@Composable
fun BrandComp(
    palette: VaultPalette,
    shapeRole: ShapeRole,
    borderColorRole: BorderRole,
    contentPadding: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val shape = when (shapeRole) { ShapeRole.Small -> RoundedCornerShape(8.dp) }
    val border = when (borderColorRole) { BorderRole.Border -> palette.tokens.edge }
    Box(modifier.border(1.dp, border, shape).padding(contentPadding)) { content() }
}
