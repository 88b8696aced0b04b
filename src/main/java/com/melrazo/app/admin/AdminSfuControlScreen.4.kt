package com.melrazo.app.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SfuHeader(
    stateMs: Long?, active: Int, total: Int, onRefresh: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("SFU CONTROL", color = AdminColors.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        // With no state time, both the spacer and the label are skipped, so the title sits alone
        // without a trailing gap.
        if (stateMs != null) {
            Spacer(Modifier.width(8.dp))
            Text("state ${sfuRelTimeMs(stateMs)}", color = AdminColors.dim, fontSize = 10.sp)
        }
        // The weighted spacer takes all leftover width, pushing the rotation count and refresh
        // button to the right edge however long the title and state text are.
        Spacer(Modifier.weight(1f))
        // Red only when active is zero or less, the same case NoRotationBanner warns about; one
        // active edge already shows green.
        Text(
            "$active of $total in rotation",
            color = if (active > 0) AdminColors.green else AdminColors.red,
            fontSize = 11.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(10.dp))
        Box(
            modifier = Modifier
                .size(width = 30.dp, height = 28.dp)
                .background(AdminColors.surface2, RoundedCornerShape(8.dp))
                .border(1.dp, AdminColors.border, RoundedCornerShape(8.dp))
                .clickable { onRefresh() },
            contentAlignment = Alignment.Center
        ) { Text("↻", color = AdminColors.dim, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun NoRotationBanner() {
    // Top alignment keeps the warning glyph beside the first line when the long message wraps onto
    // several lines.
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth()
            .background(AdminColors.red.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
            .border(1.dp, AdminColors.red.copy(alpha = 0.27f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Text("⚠", color = AdminColors.red, fontSize = 13.sp)
        Spacer(Modifier.width(8.dp))
        Text(
            "No SFU edge is in rotation right now — new calls have nowhere to route and will fail " +
                "to connect. Calls already in progress are unaffected. Arm an edge below to restore service.",
            color = AdminColors.red, fontSize = 12.sp
        )
    }
}

@Composable
private fun SfuErrorBanner(message: String) {
    // The message is shown exactly as passed; an empty string still draws an empty red box.
    Text(message, color = AdminColors.red, fontSize = 12.sp,
        modifier = Modifier.fillMaxWidth()
            .background(AdminColors.red.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
            .border(1.dp, AdminColors.red.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
            .padding(10.dp))
}

@Composable
private fun SfuSectionTitle(title: String) {
    Text(
        title, color = AdminColors.dim, fontSize = 10.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 1.6.sp,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    )
}
