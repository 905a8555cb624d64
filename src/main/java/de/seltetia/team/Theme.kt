/*
 * Defines the app's light and dark palettes and its shared Compose building blocks: buttons,
 * cards, dividers, text fields and text styles. TLTheme picks a palette from the system dark-mode
 * setting and provides it through LocalTL. It also maps the palette onto a Material color scheme,
 * so that stock Material widgets match. Every other composable here reads its colors through TL,
 * so it must sit inside TLTheme to get the dark palette. Outside TLTheme, TL falls back to
 * LightColors.
 */
package de.seltetia.team

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Light (Standard) und Dark. Die App übernimmt automatisch System-Erscheinungsbild.

// Farben in der Reihenfolge des TLColors-Konstruktors.
val LightColors = TLColors(
    Color(0xFF392443),
    Color(0xFF000000),
    Color(0xFFF2F2F7),
    Color(0xFFEEE5F4),
    Color.White,
    Color(0x4A3C3C43),
    Color(0x993C3C43),
    false,
    Color(0xFF392443),
    Color.White,
    Color(0x1F767680),
    Color(0x4D3C3C43),
    Color(0xFFFF3B30),
    Color(0xFFFF9500),
    Color(0xFF34C759),
    Color(0xF2F9F9F9),
)

/**
 * Both palettes pass their values by position in the TLColors constructor order, so two swapped
 * Color arguments still compile but silently trade roles; keep LightColors and DarkColors aligned
 * entry for entry.
 */
val DarkColors = TLColors(
    Color(0xFF392443),
    Color.White,
    Color.Black,
    Color(0xFF2E2034),
    Color(0xFF1C1C1E),
    Color(0x99545458),
    Color(0x99EBEBF5),
    true,
    Color(0xFFCAAAD9),
    Color(0xFF1E1222),
    Color(0x3D767680),
    Color(0x4DEBEBF5),
    Color(0xFFFF453A),
    Color(0xFFFF9F0A),
    Color(0xFF30D158),
    Color(0xF0161616),
)

/**
 * A static local recomposes the whole provided subtree when its value changes; that is acceptable
 * here because the palette only changes when the system appearance flips. Reads outside any
 * provider get LightColors.
 */
val LocalTL = staticCompositionLocalOf { LightColors }
val TL: TLColors
    /**
     * ReadOnlyComposable lets this getter be called from composable default parameters, such as
     * Caption's color, without adding a restart group.
     */
    @Composable @ReadOnlyComposable get() = LocalTL.current

// Eckenradien.
val Radius = 14.dp
val CardRadius = 16.dp

/**
 * Wrap each screen's root in this; composables outside it still compile but always draw with
 * LightColors.
 */
@Composable
fun TLTheme(content: @Composable () -> Unit) {
    // Read on every composition, so switching the system appearance recomposes with the other
    // palette and scheme.
    val dark = isSystemInDarkTheme()
    val c = if (dark) DarkColors else LightColors
    // The two branches differ beyond the palette: dark uses highlight and onHighlight as primary,
    // while light uses accent and leaves onPrimary at the Material default.
    val scheme = if (dark) {
        darkColorScheme(
            primary = c.highlight, onPrimary = c.onHighlight,
            background = c.panel, onBackground = c.ink, surface = c.card, onSurface = c.ink,
            surfaceContainer = c.card, surfaceContainerHigh = c.card, surfaceContainerLow = c.panel
        )
    } else {
        lightColorScheme(
            primary = c.accent,
            background = c.panel, onBackground = c.ink, surface = c.card, onSurface = c.ink,
            surfaceContainer = c.card, surfaceContainerHigh = c.card, surfaceContainerLow = c.panel
        )
    }
    CompositionLocalProvider(
        LocalTL provides c,
    ) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

// ---- Design-System Bausteine ----

@Composable
fun TLButton(
    text: String,
    modifier: Modifier = Modifier,
    kind: BtnKind = BtnKind.Primary,
    small: Boolean = false,
    full: Boolean = true,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val c = TL
    // This when is an expression with no else, so the compiler demands a branch for every BtnKind;
    // adding a kind fails to build until a container color is chosen here.
    val container = when (kind) {
        BtnKind.Primary -> c.highlight
        BtnKind.Dark -> c.ink
        BtnKind.Secondary -> c.soft
        BtnKind.Outline -> c.card
        BtnKind.Danger -> c.danger
    }
    // Unlike the container mapping, this one falls through to white, which covers Danger and any
    // future kind unless it gets its own branch.
    val content = when (kind) {
        BtnKind.Primary -> c.onHighlight
        BtnKind.Dark -> c.panel
        BtnKind.Secondary -> c.highlight
        BtnKind.Outline -> c.ink
        else -> Color.White
    }
    // Captured during composition because CompositionLocals cannot be read inside the onClick
    // lambda.
    val haptic = LocalHapticFeedback.current
    
    // Pressed State / Squishy Effect
    val interactionSource = remember { MutableInteractionSource() }
    // The same interactionSource is passed to Button below; without that, isPressed would never
    // turn true and the squish would not run.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Animates between 1 and 0.98, so a 52 dp button shrinks to about 51 dp while held and springs
    // back on release.
    val scale by animateFloatAsState(if (isPressed) 0.98f else 1f, label = "btn")

    // Haptic feedback fires before the caller's onClick, so the user feels it even if onClick
    // navigates away. All elevations are zero so the button stays flat in every state.
    Button(
        onClick = { 
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onClick() 
        },
        modifier = modifier
            .then(if (full) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = if (small) 44.dp else 52.dp)
            .graphicsLayer {
                // Read inside the graphicsLayer block, so the animation only updates the layer and
                // does not recompose or relayout the button each frame.
                scaleX = scale
                scaleY = scale
            },
        enabled = enabled,
        shape = RoundedCornerShape(Radius),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = c.fill,
            disabledContentColor = c.tertiary,
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 0.dp,
            pressedElevation = 0.dp,
            focusedElevation = 0.dp,
            hoveredElevation = 0.dp,
            disabledElevation = 0.dp
        ),
        // Outline-Varianten bekommen einen dezenten Rand in der Linien-Farbe.
        border = if (kind == BtnKind.Outline && enabled) BorderStroke(0.5.dp, c.line) else null,
        contentPadding = PaddingValues(horizontal = if (full) 12.dp else 18.dp),
        interactionSource = interactionSource
    ) {
        // The 8 dp spacer appears only with an icon, so text-only buttons stay centered with no
        // stray gap.
        if (icon != null) {
            icon()
            Spacer(Modifier.width(8.dp))
        }
        // One line with an ellipsis keeps the button's minimum height fixed even when a long or
        // translated label would wrap.
        Text(
            text,
            fontSize = if (small) 16.sp else 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun TLCard(
    modifier: Modifier = Modifier,
    radius: Dp = CardRadius,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = TL
    // clip comes before background so the fill takes the rounded shape; reversing the order would
    // paint square corners outside the clip.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(radius))
            .background(c.card),
        content = content,
    )
}

@Composable
fun RowDivider(inset: Dp = 16.dp) {
    // The start inset is adjustable, for example to line up with text after a leading icon, while
    // the end inset is always 16 dp.
    HorizontalDivider(
        modifier = Modifier.padding(start = inset, end = 16.dp),
        thickness = 0.5.dp,
        color = TL.line,
    )
}

@Composable
fun TLField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboard: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    imeAction: ImeAction = ImeAction.Next,
    onDone: (() -> Unit)? = null,
) {
    // Password and PIN fields get an eye icon on the right that toggles visibility. When the value
    // is shown, the field switches to plain text so the user sees exactly what they type.
    val c = TL
    // Fuer Passwort-/PIN-Felder: Auge-Icon rechts schaltet
    // die Sichtbarkeit um. Sobald es sichtbar ist, wird auf Klartext gewechselt,
    // damit der Nutzer genau das sieht/tippt, was er eingibt.
    var visible by rememberSaveable { mutableStateOf(false) }
    // fillMaxWidth is appended after the caller's modifier, so the field always fills its width.
    // The unfocused border is transparent, so the field reads as a plain card until it gains focus
    // and shows the highlight border.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        shape = RoundedCornerShape(CardRadius),
        textStyle = TextStyle(color = c.ink, fontSize = 17.sp),
        placeholder = { Text(placeholder, color = c.secondary, fontSize = 16.sp) },
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password && visible) KeyboardType.Text else keyboard,
            imeAction = imeAction,
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        visualTransformation = if (password && !visible) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = if (password) {
            {
                // rememberSaveable keeps the toggle across configuration changes such as rotation.
                // When visible, the keyboard type becomes Text and masking is removed; for
                // example, a NumberPassword keyboard is swapped for a text keyboard.
                IconButton(onClick = { visible = !visible }) {
                    Icon(
                        imageVector = if (visible) Icons.Default.VisibilityOff
                        else Icons.Default.Visibility,
                        contentDescription = if (visible) L("Passwort verbergen") else L("Passwort anzeigen"),
                        tint = c.secondary,
                    )
                }
            }
        } else null,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = c.ink,
            unfocusedTextColor = c.ink,
            focusedContainerColor = c.card,
            unfocusedContainerColor = c.card,
            focusedBorderColor = c.highlight,
            unfocusedBorderColor = Color.Transparent,
            cursorColor = c.highlight,
        ),
    )
}

@Composable
fun Caption(text: String, modifier: Modifier = Modifier, center: Boolean = false, color: Color = TL.secondary) {
    // A default color of TL.secondary is resolved at each call site's composition; with center
    // false, textAlign is null, so the style's default alignment applies.
    Text(
        text,
        color = color,
        fontSize = 16.sp,
        textAlign = if (center) TextAlign.Center else null,
        lineHeight = 22.sp,
        modifier = modifier,
    )
}

@Composable
fun SubLine(text: String, modifier: Modifier = Modifier) {
    // Single line with ellipsis, so long secondary info never pushes list rows taller.
    Text(
        text,
        color = TL.secondary,
        fontSize = 16.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier,
    )
}

@Composable
fun Headline(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        color = TL.ink,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier,
    )
}

@Composable
fun Title(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        color = TL.ink,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier,
    )
}

// System-typische Gruppenüberschrift: graue Kleinschrift über abgesetzten Karten.
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    // The fixed padding is added after the caller's modifier, so caller padding wraps it rather
    // than replacing it.
    Text(
        text,
        color = TL.secondary,
        fontSize = 13.sp,
        modifier = modifier.padding(start = 16.dp, top = 18.dp, bottom = 6.dp),
    )
}
