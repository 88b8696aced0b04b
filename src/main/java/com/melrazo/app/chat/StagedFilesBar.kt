/*
 * Shows the caller's staged attachments as a scrolling row of 60dp cards, each with a file icon,
 * an uppercase extension label and a small circular remove button, followed by a caption with the
 * count. The list is keyed by each file's id. Tapping a remove button only reports that id through
 * onRemove; the bar never changes the list itself, so the caller must drop the file and recompose.
 * All colours come from LocalVaultPalette.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.ui.theme.LocalVaultPalette

/**
 * Horizontal strip of staged (picked-but-not-yet-sent) attachments for the
 * chat composer. Only visible when at least one file has been staged.
 *
 * Each attachment renders as a fixed-size extension-icon card with an X
 * overlay. Cards can be individually removed before sending.
 */
@Composable
fun StagedFilesBar(
    staged: List<StagedFile>,
    onRemove: (id: String) -> Unit,
) {
    // Returning before any layout means an empty list draws nothing, not even the divider or
    // caption, so the bar takes up no space.
    if (staged.isEmpty()) return
    // One palette read serves the divider, the cards, the remove button and the caption.
    val p = LocalVaultPalette.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.surface),
    ) {
        // Top border line separating the bar from the composer.
        HorizontalDivider(color = p.border, thickness = 1.dp)

        // The bottom padding is only 2dp because the caption below adds its own 4dp top padding.
        LazyRow(
            contentPadding = PaddingValues(
                start = 12.dp, top = 8.dp, end = 12.dp, bottom = 2.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id keeps each card's identity when a neighbour is removed. Ids must be
            // unique within staged, because LazyRow rejects duplicate keys.
            items(
                items = staged,
                key = { it.id },
            ) { file ->
                Box(modifier = Modifier.size(60.dp)) {
                    // Generic extension-badge card.
                    Box(
                        modifier = Modifier
                            .size(60.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(p.bubbleReceived)
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // extOf takes the text after the last dot, uppercases it and keeps at most
                        // five characters. For example, "a.tar.gz" gives "GZ", "notes.markdown"
                        // gives "MARKD", and a name with no dot gives an empty label, so only the
                        // icon shows.
                        IconCard(R.drawable.ic_file, extOf(file.name))
                    }

                    // X (remove) button at top-right.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 4.dp, y = (-4).dp)
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(p.text)
                            .clickable { onRemove(file.id) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The offset only shifts drawing, not layout, so the 18dp button overhangs
                        // the card's top-right corner by 4dp. The description includes the file
                        // name so each remove button is distinct to screen readers.
                        Icon(
                            painter = painterResource(R.drawable.ic_close),
                            contentDescription = "Remove ${file.name}",
                            modifier = Modifier.size(11.dp),
                            tint = p.background,
                        )
                    }
                }
            }
        }

        // Exactly one file gets the singular wording, and any other count is spelled out; for
        // example, 3 gives "3 attachments staged — …". A count of zero never reaches here because
        // of the early return.
        Text(
            text = buildString {
                if (staged.size == 1) append("1 attachment staged — add a caption, then send")
                else append("${staged.size} attachments staged — add a caption, then send")
            },
            modifier = Modifier.padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 6.dp),
            color = p.dimText,
            fontSize = 10.sp,
        )
    }
}

/** Icon above a short bold label, both tinted with the dim text colour. */
@Composable
private fun IconCard(iconRes: Int, label: String) {
    val p = LocalVaultPalette.current
    // The column sits inside a 60dp card with 4dp horizontal padding, leaving 52dp for the icon
    // and label.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The description is null because the extension label below already identifies the card.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = p.dimText,
        )
        Text(
            text = label,
            color = p.dimText,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
    }
}

/** Extract a short uppercase extension label from a filename (e.g. "report.pdf" -> "PDF"). */
private fun extOf(name: String): String =
    name.substringAfterLast('.', "").uppercase().take(5)
