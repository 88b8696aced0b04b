/*
 * Draws pieces of the sign-up page: a solid disc used as the brand mark, a header naming the
 * identity being created, and a card of sign-up fields that grows when "More" is tapped. None of
 * these composables holds state. Each reads the values it is given and hands typed text back
 * through callbacks, so the caller must store each value and pass it in again for the fields to
 * change. The header reads the same handle, phone and country code that the card edits.
 */
package com.melrazo.app.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.ui.theme.VaultPalette
import com.melrazo.app.ui.theme.VaultTokensDark
import com.melrazo.app.ui.theme.vaultCard
import com.melrazo.app.ui.theme.vaultTextFieldColors

/** The page background: the dark theme's base colour. */
val VaultBg = VaultTokensDark.bgStart

/** The brand mark: a plain solid disc in [color]. */
@Composable
fun LaurelMark(color: Color, size: Dp) {
    // The size comes before the background, so the circle is drawn inside exactly that square.
    Box(Modifier.size(size).background(color, CircleShape))
}

/** "VAULT" over the identity being created: the @handle once typed, else the phone with its country code. */
@Composable
fun SignInHeaderBlock(palette: VaultPalette, suHandle: String, suPhone: String, suCountryCode: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("VAULT", color = palette.tokens.text, fontSize = 28.sp, fontWeight = FontWeight.Black)
        // A non-blank handle always wins over the phone. "  @ann " is trimmed and one leading "@"
        // is dropped before one is added back, so typing with or without the "@" shows "@ann".
        val who = if (suHandle.isNotBlank()) {
            "@${suHandle.trim().removePrefix("@")}"
        } else if (suPhone.isNotBlank()) {
            phoneE164(suPhone, suCountryCode)
        } else {
            ""
        }
        // A blank handle and a blank phone leave who empty, so the header is just the title.
        if (who.isNotEmpty()) Text(who, color = palette.tokens.gold, fontSize = 14.sp)
    }
}

/**
 * The sign-up form: handle and phone, then names, e-mail and referee once [showMore] is set. Each
 * field's callback gets the text as typed; [onShowMore] is the tap on "More".
 */
@Composable
fun SignInMorphingCard(
    palette: VaultPalette,
    suHandle: String,
    onSuHandle: (String) -> Unit,
    suFirstName: String,
    onSuFirstName: (String) -> Unit,
    suLastName: String,
    onSuLastName: (String) -> Unit,
    suEmail: String,
    onSuEmail: (String) -> Unit,
    suCountryCode: String,
    onSuCountryCode: (String) -> Unit,
    suPhone: String,
    onSuPhone: (String) -> Unit,
    suReferral: String,
    onSuReferral: (String) -> Unit,
    showMore: Boolean,
    onShowMore: () -> Unit,
) {
    // Shares one colour set and single-line setup across every field. A caller's modifier replaces
    // the full-width default rather than adding to it.
    @Composable
    fun field(value: String, onValue: (String) -> Unit, label: String, modifier: Modifier = Modifier.fillMaxWidth()) =
        OutlinedTextField(
            value,
            onValue,
            modifier,
            label = { Text(label) },
            singleLine = true,
            colors = vaultTextFieldColors(palette.tokens),
        )

    Column(
        Modifier.fillMaxWidth().vaultCard(palette.tokens, raised = true).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        field(suHandle, onSuHandle, "Handle")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The code box has a fixed 90 dp width, and the weight gives the phone field all the
            // width left in the row.
            field(suCountryCode, onSuCountryCode, "Code", Modifier.width(90.dp))
            field(suPhone, onSuPhone, "Phone number", Modifier.weight(1f))
        }
        // Hiding the extra fields does not clear them; their values stay in the caller's state.
        // The card has no control to hide them again.
        if (showMore) {
            field(suFirstName, onSuFirstName, "First name")
            field(suLastName, onSuLastName, "Last name")
            field(suEmail, onSuEmail, "Email")
            field(suReferral, onSuReferral, "Referee handle")
        } else {
            // The card never sets showMore itself. The tap only calls onShowMore, so the caller
            // must flip showMore to expand the card.
            Text(
                "More",
                color = palette.tokens.gold,
                fontSize = 12.sp,
                modifier = Modifier.clickable(onClick = onShowMore).padding(4.dp),
            )
        }
    }
}
