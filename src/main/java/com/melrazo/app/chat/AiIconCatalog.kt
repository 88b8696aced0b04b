package com.melrazo.app.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import com.melrazo.app.R
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultPalette

/** Bundled icons for the provider mark, keyed by lowercase slug. Mono marks are tinted to
 *  primaryText; full-colour marks are drawn as they are. Providers without an entry here fall
 *  back to a generic mark. */
val AI_ICONS: Map<String, AiIconEntry> = mapOf(
    "chatgpt" to AiIconEntry(R.raw.ai_chatgpt, AiIconMode.Mono),
    "gptrealtime" to AiIconEntry(R.raw.ai_gptrealtime, AiIconMode.Mono),
    "gptimage" to AiIconEntry(R.raw.ai_gptimage, AiIconMode.Mono),
    "gemini" to AiIconEntry(R.raw.ai_gemini, AiIconMode.FullColor),
    "geminilive" to AiIconEntry(R.raw.ai_geminilive, AiIconMode.FullColor),
    "veo" to AiIconEntry(R.raw.ai_veo, AiIconMode.FullColor),
    "claude" to AiIconEntry(R.raw.ai_claude, AiIconMode.FullColor),
    "deepseek" to AiIconEntry(R.raw.ai_deepseek, AiIconMode.FullColor),
    "perplexity" to AiIconEntry(R.raw.ai_perplexity, AiIconMode.FullColor),
    "kling" to AiIconEntry(R.raw.ai_kling, AiIconMode.FullColor),
    "nanobanana" to AiIconEntry(R.raw.ai_nanobanana, AiIconMode.FullColor),
    "grok" to AiIconEntry(R.raw.ai_grok, AiIconMode.Mono),
    "grokimagine" to AiIconEntry(R.raw.ai_grokimagine, AiIconMode.Mono),
    "midjourney" to AiIconEntry(R.raw.ai_midjourney, AiIconMode.Mono),
    "runway" to AiIconEntry(R.raw.ai_runway, AiIconMode.Mono),
    "coach" to AiIconEntry(R.raw.ai_coach, AiIconMode.FullColor),
    "concierge" to AiIconEntry(R.raw.ai_concierge, AiIconMode.FullColor),
    "doctor" to AiIconEntry(R.raw.ai_doctor, AiIconMode.FullColor),
    "financial" to AiIconEntry(R.raw.ai_financial, AiIconMode.FullColor),
    "lawyer" to AiIconEntry(R.raw.ai_lawyer, AiIconMode.FullColor),
    "tax" to AiIconEntry(R.raw.ai_tax, AiIconMode.FullColor),
    "therapist" to AiIconEntry(R.raw.ai_therapist, AiIconMode.FullColor),
    "tutor" to AiIconEntry(R.raw.ai_tutor, AiIconMode.FullColor),
)

/**
 * Source-adaptive provider mark:
 *  1. a bundled mark that is not full-colour (mono or tinted) is always used;
 *  2. otherwise [imageUrl] when given, showing the bundled mark while loading and the bundled
 *     or generic mark on error;
 *  3. otherwise the bundled full-colour mark;
 *  4. a generic mark for everything else.
 */
@Composable
fun AiProviderIcon(slug: String, contentDescription: String?, modifier: Modifier = Modifier, imageUrl: String? = null) {
    val palette = LocalVaultPalette.current
    // Keys are lowercase, so a slug such as "ChatGPT" still matches the "chatgpt" entry.
    val entry = AI_ICONS[slug.lowercase()]
    // Mono and tinted marks take priority over imageUrl, so no remote image is requested for them.
    if (entry != null && entry.mode !is AiIconMode.FullColor) {
        BundledMark(entry, palette, contentDescription, modifier); return
    }
    if (imageUrl != null) {
        // With no bundled entry the loading slot draws nothing, so the space stays empty until the
        // image loads or fails.
        SubcomposeAsyncImage(imageUrl, contentDescription, modifier,
            loading = { if (entry != null) BundledMark(entry, palette, contentDescription, modifier) },
            error = { if (entry != null) BundledMark(entry, palette, contentDescription, modifier)
                      else GenericMark(palette, contentDescription, modifier) })
        // Without this return, the bundled or generic mark below would also be drawn next to the
        // remote image.
        return
    }
    if (entry != null) { BundledMark(entry, palette, contentDescription, modifier); return }
    GenericMark(palette, contentDescription, modifier)
}

@Composable
private fun BundledMark(entry: AiIconEntry, palette: com.melrazo.app.ui.theme.VaultPalette, contentDescription: String?, modifier: Modifier) {
    // The raw resource is loaded through Coil via an android.resource URI built from its id.
    val context = LocalContext.current
    // This when is an expression with no else branch, so it must cover every mode, and a new mode
    // needs a branch here. Mono follows the theme's primaryText, while Tinted uses the colour it
    // carries.
    val colorFilter = when (val m = entry.mode) {
        AiIconMode.Mono -> ColorFilter.tint(palette.primaryText)
        AiIconMode.FullColor -> null
        is AiIconMode.Tinted -> ColorFilter.tint(m.color)
    }
    AsyncImage(
        model = "android.resource://${context.packageName}/${entry.res}",
        contentDescription = contentDescription,
        modifier = modifier,
        colorFilter = colorFilter,
    )
}

@Composable
private fun GenericMark(palette: com.melrazo.app.ui.theme.VaultPalette, contentDescription: String?, modifier: Modifier) {
    // The 0.7 alpha draws the generic mark dimmer than mono marks, which use primaryText as it is.
    Icon(
        painter = painterResource(R.drawable.lucide_sparkles),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = palette.primaryText.copy(alpha = 0.7f),
    )
}
