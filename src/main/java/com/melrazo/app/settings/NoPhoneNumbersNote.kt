/*
 * Shows a dimmed lazy-list note saying no phone numbers were found in the contacts.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrazo.app.ui.theme.VaultPalette

@Composable
internal fun LazyItemScope.NoPhoneNumbersNote(palette: VaultPalette) {
    // Uses top padding to separate it from the item above, and 13sp text where EveryoneMatchedNote
    // uses 12sp.
    Text(
        "No phone numbers found in your contacts.",
        modifier = Modifier.padding(top = 12.dp),
        color = palette.dimText,
        fontSize = 13.sp,
    )
}
