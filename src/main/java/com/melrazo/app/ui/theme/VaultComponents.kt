/*
 * Builds the app's shared Compose look. It has Modifier helpers that paint rounded glass cards,
 * input fields and selection highlights, and composables for buttons, icon tiles, labels, pills,
 * headers, tickets and theme-dependent switches. Most composables read their colours from
 * LocalVaultPalette.current.tokens, so they must run inside a composition that provides that
 * local; SettingsScaffold provides it by wrapping its body in VaultTheme. VaultButton draws its
 * enabled Primary gradient through vaultAccentSurface, and VaultBrandLockup and VaultTicket use
 * vaultCard, so any change to those helpers also changes these composables.
 */
package com.melrazo.app.ui.theme

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import java.util.Locale

/**
 * Paints a rounded card by clipping, then filling, then drawing a 1dp border in that order.
 * Clipping first keeps later content inside the corners. Selected takes priority over raised:
 * selected = true with raised = true still gets the selection gradient and selectionEdge, and
 * raised is ignored. radius is read as dp, so the default 18f gives 18.dp corners.
 */
fun Modifier.vaultCard(
    tokens: VaultTokens,
    raised: Boolean = false,
    selected: Boolean = false,
    radius: Float = 18f,
): Modifier {
    val shape = RoundedCornerShape(radius.dp)
    return clip(shape)
        .let { base ->
            if (selected) {
                base.background(
                    brush = Brush.linearGradient(
                        colors = listOf(tokens.selectionFillStart, tokens.selectionFillEnd),
                    ),
                    shape = shape,
                )
            } else {
                // raised only matters here, on the unselected path, where it chooses glass2 over
                // glass.
                base.background(if (raised) tokens.glass2 else tokens.glass, shape)
            }
        }
        .border(
            width = 1.dp,
            color = if (selected) tokens.selectionEdge else tokens.edge,
            shape = shape,
        )
}

/**
 * Styles a field container with a 48dp minimum height and a 14dp rounded fill. It does not track
 * focus itself: the caller passes focused, which turns the border from edge to gold. This matches
 * the focused and unfocused border colours in vaultTextFieldColors.
 */
fun Modifier.vaultField(
    tokens: VaultTokens,
    focused: Boolean = false,
): Modifier {
    val shape = RoundedCornerShape(14.dp)
    return defaultMinSize(minHeight = 48.dp)
        .clip(shape)
        .background(tokens.field, shape)
        .border(1.dp, if (focused) tokens.gold else tokens.edge, shape)
}

/**
 * Builds the same gradient-and-edge highlight as a selected vaultCard. When unselected, the fill
 * and border are transparent, so nothing shows around the content but the clip to the rounded
 * shape still applies.
 */
fun Modifier.vaultSelectionSurface(
    tokens: VaultTokens,
    selected: Boolean,
    radius: Float = 14f,
    announceSelected: Boolean = true,
): Modifier {
    val shape = RoundedCornerShape(radius.dp)
    return clip(shape)
        .let { base ->
            if (selected) {
                base.background(
                    brush = Brush.linearGradient(
                        colors = listOf(tokens.selectionFillStart, tokens.selectionFillEnd),
                    ),
                    shape = shape,
                )
            } else {
                base.background(Color.Transparent, shape)
            }
        }
        .border(
            width = 1.dp,
            color = if (selected) tokens.selectionEdge else Color.Transparent,
            shape = shape,
        )
        .let { base ->
            if (announceSelected) {
                // Reports the selected state to accessibility services. vaultAccentSurface turns
                // this off to get the highlighted look without a selected state being announced.
                base.semantics { this.selected = selected }
            } else {
                base
            }
        }
}

// Selected look without announcing a selected state.
fun Modifier.vaultAccentSurface(
    tokens: VaultTokens,
    radius: Float = 14f,
): Modifier = vaultSelectionSurface(tokens, selected = true, radius = radius, announceSelected = false)

/**
 * Maps the palette tokens onto OutlinedTextField colours. Focus shows a gold border, label and
 * cursor; the error state uses danger for the border and label. A disabled field keeps the field
 * colour at 55% alpha and uses text3 for its text.
 */
@Composable
fun vaultTextFieldColors(tokens: VaultTokens): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = tokens.text,
        unfocusedTextColor = tokens.text,
        disabledTextColor = tokens.text3,
        focusedContainerColor = tokens.field,
        unfocusedContainerColor = tokens.field,
        disabledContainerColor = tokens.field.copy(alpha = 0.55f),
        focusedBorderColor = tokens.gold,
        unfocusedBorderColor = tokens.edge,
        disabledBorderColor = tokens.edge,
        focusedLabelColor = tokens.gold,
        unfocusedLabelColor = tokens.text2,
        errorBorderColor = tokens.danger,
        errorLabelColor = tokens.danger,
        cursorColor = tokens.gold,
        focusedPlaceholderColor = tokens.text3,
        unfocusedPlaceholderColor = tokens.text3,
    )

/**
 * Themed Material button. kind picks the container, content and border colours, and a press
 * shrinks the button slightly. If content is given it replaces the default label text, so label is
 * then not shown.
 */
@Composable
fun VaultButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: VaultButtonKind = VaultButtonKind.Primary,
    enabled: Boolean = true,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    val tokens = LocalVaultPalette.current.tokens
    // The remembered interaction source is passed to Button below, so the press state collected
    // here is the button's own.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // While pressed the scale eases to 0.97 over MotionFastMs. A 48dp-high button is drawn at
    // about 46.6dp (48 × 0.97), but its layout size stays the same because scale only affects
    // drawing.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = tween(durationMillis = VaultMaterialTokens.MotionFastMs),
        label = "vault-button-press",
    )

    // An enabled Primary gets the accent gradient from vaultAccentSurface and a transparent
    // container so the gradient shows through. A disabled Primary falls back to a flat goldFill
    // container with textOnGold content.
    val raisedPrimary = kind == VaultButtonKind.Primary && enabled
    val containerColor = when (kind) {
        VaultButtonKind.Primary -> if (enabled) Color.Transparent else tokens.goldFill
        VaultButtonKind.Secondary -> tokens.glass2
        VaultButtonKind.Ghost -> Color.Transparent
        VaultButtonKind.Danger -> tokens.dangerPill
    }
    val contentColor = when (kind) {
        VaultButtonKind.Primary -> if (enabled) tokens.selectionText else tokens.textOnGold
        VaultButtonKind.Secondary -> tokens.text
        VaultButtonKind.Ghost -> tokens.text2
        VaultButtonKind.Danger -> tokens.danger
    }
    val borderStroke: BorderStroke? = when (kind) {
        VaultButtonKind.Primary -> null
        VaultButtonKind.Secondary -> BorderStroke(1.dp, tokens.edgeStrong)
        VaultButtonKind.Ghost -> null
        VaultButtonKind.Danger -> BorderStroke(1.dp, tokens.danger.copy(alpha = 0.42f))
    }
    val buttonShape = RoundedCornerShape(14.dp)

    // scale comes before the accent surface in the chain, so the gradient shrinks with the button
    // on press. The accent radius of 14 matches buttonShape.
    Button(
        onClick = onClick,
        modifier =
            modifier
                .defaultMinSize(minHeight = 48.dp)
                .scale(scale)
                .then(if (raisedPrimary) Modifier.vaultAccentSurface(tokens, radius = 14f) else Modifier),
        enabled = enabled,
        shape = buttonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = containerColor.copy(alpha = 0.42f),
            disabledContentColor = contentColor.copy(alpha = 0.55f),
        ),
        border = borderStroke,
        interactionSource = interaction,
        content = content ?: {
            // Default content, used only when no content lambda was passed.
            Text(
                text = label,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        },
    )
}

/**
 * Fixed-size square or circular icon button with a glass2 fill and an edge border, sized by
 * VaultIconTokens.ContainerAndroid. The semantics give the button its own Button role and the
 * caller's description without merging its children, so icons inside can pass a null description.
 */
@Composable
fun VaultIconButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    circle: Boolean = false,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val tokens = LocalVaultPalette.current.tokens
    val shape = if (circle) CircleShape else RoundedCornerShape(14.dp)

    IconButton(
        onClick = onClick,
        modifier =
            modifier
                .size(VaultIconTokens.ContainerAndroid.dp)
                .clip(shape)
                .background(tokens.glass2, shape)
                .border(1.dp, tokens.edge, shape)
                .semantics(mergeDescendants = false) {
                    role = Role.Button
                    this.contentDescription = contentDescription
                },
        enabled = enabled,
    ) {
        // This provider sits inside IconButton, so it overrides IconButton's content colour. Icons
        // that use the default LocalContentColor tint are drawn gold.
        CompositionLocalProvider(LocalContentColor provides tokens.gold) {
            content()
        }
    }
}

/**
 * Same shape, size, fill, border and gold content colour as VaultIconButton, but as a plain Box
 * with no click handling or added semantics, for decorative icons.
 */
@Composable
fun VaultIconTile(
    modifier: Modifier = Modifier,
    circle: Boolean = false,
    content: @Composable () -> Unit,
) {
    val tokens = LocalVaultPalette.current.tokens
    val shape = if (circle) CircleShape else RoundedCornerShape(14.dp)

    Box(
        modifier =
            modifier
                .size(VaultIconTokens.ContainerAndroid.dp)
                .clip(shape)
                .background(tokens.glass2, shape)
                .border(1.dp, tokens.edge, shape),
        contentAlignment = Alignment.Center,
    ) {
        CompositionLocalProvider(LocalContentColor provides tokens.gold) {
            content()
        }
    }
}

@Composable
fun VaultSectionLabel(
    title: String,
    modifier: Modifier = Modifier,
) {
    // Locale.ROOT keeps the uppercasing the same on every device, because locale-specific rules
    // (for example Turkish dotted i) would change some letters. The label is marked as a heading
    // for screen readers.
    Text(
        text = title.uppercase(Locale.ROOT),
        modifier =
            modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = false) { heading() },
        color = LocalVaultPalette.current.tokens.gold,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 1.8.sp,
    )
}

/**
 * The default colour is read from the palette at the call site. The fill at 13% alpha and the
 * border at 34% alpha are both derived from the same colour as the text.
 */
@Composable
fun VaultStatusPill(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalVaultPalette.current.tokens.gold,
) {
    // A 999dp radius is larger than half of any likely pill height, so both ends come out fully
    // round.
    val shape = RoundedCornerShape(999.dp)
    Box(
        modifier =
            modifier
                .defaultMinSize(minHeight = 28.dp)
                .clip(shape)
                .background(color.copy(alpha = 0.13f), shape)
                .border(1.dp, color.copy(alpha = 0.34f), shape)
                .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * App icon next to a two-line wordmark. compact shrinks the icon from 48dp to 36dp, its inset from
 * 5dp to 4dp, the gap from 12dp to 10dp and the font sizes.
 */
@Composable
fun VaultBrandLockup(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val tokens = LocalVaultPalette.current.tokens
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The modifier order is size, then vaultCard, then padding. The card fills the whole
        // square and the padding then insets the icon inside it. The icon is decorative, so its
        // description is null.
        Image(
            painter = painterResource(R.mipmap.ic_launcher),
            contentDescription = null,
            modifier =
                Modifier
                    .size(if (compact) 36.dp else 48.dp)
                    .vaultCard(tokens = tokens, raised = false, radius = 13f)
                    .padding(if (compact) 4.dp else 5.dp),
        )
        Spacer(modifier = Modifier.width(if (compact) 10.dp else 12.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "VAULT",
                color = tokens.text,
                fontSize = if (compact) 19.sp else 24.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = if (compact) 3.4.sp else 4.4.sp,
            )
            Text(
                text = "Private messenger",
                color = tokens.text2,
                fontSize = if (compact) 11.sp else 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Page header with an uppercased eyebrow, a large title and a subtitle. The whole column is marked
 * as one heading, not each line.
 */
@Composable
fun VaultPageHero(
    eyebrow: String,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalVaultPalette.current.tokens
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { heading() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = eyebrow.uppercase(Locale.ROOT),
            color = tokens.gold,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 2.2.sp,
        )
        Text(
            text = title,
            modifier = Modifier.padding(top = 7.dp),
            color = tokens.text,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 31.sp,
        )
        Text(
            text = subtitle,
            modifier = Modifier.padding(top = 7.dp),
            color = tokens.text2,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Raised card with 16dp inner padding. It stacks an uppercased eyebrow, a title, the caller's
 * content, a tinted band and a footer. color tints only the eyebrow, the band text and the band
 * fill at 12% alpha; the title and footer keep token colours.
 */
@Composable
fun VaultTicket(
    modifier: Modifier = Modifier,
    eyebrow: String,
    title: String,
    band: String,
    footer: String,
    color: Color = LocalVaultPalette.current.tokens.gold,
    content: @Composable () -> Unit,
) {
    val tokens = LocalVaultPalette.current.tokens
    Column(
        modifier = modifier.vaultCard(tokens = tokens, raised = true).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = eyebrow.uppercase(Locale.ROOT),
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            text = title,
            modifier = Modifier.padding(top = 4.dp),
            color = tokens.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        // The 12dp vertical padding spaces the caller's content away from the title above and the
        // band below.
        Box(modifier = Modifier.padding(vertical = 12.dp), contentAlignment = Alignment.TopStart) {
            content()
        }
        Text(
            text = band.uppercase(Locale.ROOT),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(color.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                    .padding(8.dp),
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            text = footer,
            modifier = Modifier.padding(top = 10.dp),
            color = tokens.text3,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * Picks the sign-in card style from the palette: fancy where authFancyCard is set, else industrial
 * in dark and soft-modern in light.
 */
@Composable
fun CardThemeSwitch(
    palette: VaultPalette,
    modifier: Modifier = Modifier,
    fancy: @Composable () -> Unit,
    industrial: @Composable () -> Unit,
    softModern: @Composable () -> Unit,
) {
    Box(modifier = modifier) {
        when {
            palette.authFancyCard -> fancy()
            // This is an identity check against the VaultTokensDark instance. A tokens object with
            // equal values but a different instance falls through to softModern. authFancyCard is
            // checked first, so it wins in both modes.
            palette.tokens === VaultTokensDark -> industrial()
            else -> softModern()
        }
    }
}

/** Shows yes when the palette's feature condition holds, else no. */
@Composable
fun BrandFeatureSwitch(
    palette: VaultPalette,
    condition: Boolean,
    modifier: Modifier = Modifier,
    yes: @Composable () -> Unit,
    no: @Composable () -> Unit,
) {
    // The Column lets modifier apply to whichever branch is shown.
    Column(modifier = modifier) {
        if (condition) yes() else no()
    }
}

/**
 * A settings sub-page: back button and title over the content, in the caller's dark or light
 * mode.
 */
@Composable
fun SettingsScaffold(
    title: String,
    onBack: () -> Unit,
    isDarkMode: Boolean,
    content: @Composable () -> Unit,
) {
    // The body must read LocalVaultPalette inside this lambda. Tokens read before it would come
    // from the outer theme, not the mode given by isDarkMode.
    VaultTheme(darkTheme = isDarkMode) {
        val tokens = LocalVaultPalette.current.tokens
        // The background is set before verticalScroll, so it fills the viewport instead of
        // scrolling. The padding comes after it, so the 16dp inset scrolls with the content.
        // spacedBy puts 12dp between the header row and the content.
        Column(
            modifier = Modifier.fillMaxSize().background(tokens.bgStart).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                VaultIconButton(onClick = onBack, contentDescription = "Back") {
                    // Null is used because VaultIconButton already gives the button the "Back"
                    // description.
                    Icon(painterResource(R.drawable.lucide_chevron_left), contentDescription = null)
                }
                Spacer(modifier = Modifier.width(12.dp))
                VaultSectionLabel(title)
            }
            content()
        }
    }
}
