package de.seltetia.team

import androidx.compose.ui.graphics.Color

// Designsystem: explizite Farbrollen.
data class TLColors(
    val accent: Color,
    val ink: Color,
    val panel: Color,
    val soft: Color,
    val card: Color,
    val line: Color,
    val secondary: Color,
    val isDark: Boolean,
    val highlight: Color,
    val onHighlight: Color,
    val fill: Color,
    val tertiary: Color,
    val danger: Color,
    val warn: Color,
    val ok: Color,
    val bar: Color,
)
