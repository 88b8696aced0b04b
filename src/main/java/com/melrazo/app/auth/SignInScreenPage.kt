/*
 * Lays out the full-screen sign-in page. An outer box stays clear of the status bar, navigation
 * bar and keyboard, and it holds a scrollable, centered column with the brand mark, a header and
 * the morphing sign-in card. All field values and change callbacks come from the caller and pass
 * straight through. The header only reads handle, phone and country code, while the card gets
 * every value and callback.
 */
package com.melrazo.app.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrazo.app.ui.theme.VaultPalette

@Composable
fun SignInScreenPage(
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
    // The background is applied before the inset paddings, so VaultBg fills behind the system bars
    // and keyboard while the content sits inside them. imePadding shrinks the usable height when
    // the keyboard opens.
    Box(
        Modifier
            .fillMaxSize()
            .background(VaultBg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        // verticalScroll lets the column scroll when the keyboard padding leaves less height than
        // the content needs. rememberScrollState keeps the scroll position across recompositions.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Brand mark above the header and form.
            Spacer(Modifier.height(26.dp))
            LaurelMark(color = palette.accent, size = 120.dp)
            Spacer(Modifier.height(12.dp))

            SignInHeaderBlock(
                palette = palette,
                suHandle = suHandle,
                suPhone = suPhone,
                suCountryCode = suCountryCode,
            )
            Spacer(Modifier.height(24.dp))

            SignInMorphingCard(
                palette = palette,
                suHandle = suHandle,
                onSuHandle = onSuHandle,
                suFirstName = suFirstName,
                onSuFirstName = onSuFirstName,
                suLastName = suLastName,
                onSuLastName = onSuLastName,
                suEmail = suEmail,
                onSuEmail = onSuEmail,
                suCountryCode = suCountryCode,
                onSuCountryCode = onSuCountryCode,
                suPhone = suPhone,
                onSuPhone = onSuPhone,
                suReferral = suReferral,
                onSuReferral = onSuReferral,
                showMore = showMore,
                onShowMore = onShowMore,
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}
