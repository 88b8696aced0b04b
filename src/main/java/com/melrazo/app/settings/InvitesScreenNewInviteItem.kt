/*
 * Draws the full-width button that starts invite generation and switches its look on the shared
 * busy flag. A click launches generate in the given coroutine scope and hands it the busy,
 * loading, invites and error states. While busy.value is true the button is disabled and shows a
 * spinner. Otherwise it shows a plus icon beside the label.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrazo.app.R
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.InviteRow
import com.melrazo.app.ui.theme.VaultButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// List item with the button that generates a new invite; shows a spinner while busy.
@Composable
internal fun LazyItemScope.InvitesScreenNewInviteItem(
  scope: CoroutineScope,
  store: ChatStore,
  busy: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  invites: MutableState<List<InviteRow>>,
  error: MutableState<String?>
) {
  VaultButton(
    stringResource(R.string.invites_new),
    onClick = {
      scope.launch {
        // generate runs inside the launched coroutine, not directly in the click callback.
        // Anything it writes to busy redraws this item.
        generate(busy, store, loading, invites, error)
      }
    },
    modifier = Modifier.fillMaxWidth(),
    enabled = !busy.value,
  ) {
    // This branch and enabled both read busy.value, so a single state change flips the content and
    // the clickability together.
    if (busy.value) {
      // An 18dp size with a 2dp stroke keeps the spinner close to the 16dp icon it replaces.
      CircularProgressIndicator(
        modifier = Modifier.size(18.dp),
        color = Color.Black,
        strokeWidth = 2.dp,
      )
    } else {
      Icon(
        painter = painterResource(R.drawable.lucide_plus),
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color.Black,
      )
      // 6dp gap between the icon and the label.
      Spacer(Modifier.width(6.dp))
      Text(stringResource(R.string.invites_new), fontWeight = FontWeight.Bold)
    }
  }
  // Leaves 12dp below the button before the next list item.
  Spacer(Modifier.height(12.dp))
}
