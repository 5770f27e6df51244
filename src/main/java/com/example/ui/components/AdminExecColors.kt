/*
 * Immutable bundle of named colors for one theme, where isDark flags whether this set is the dark
 * variant.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color

data class AdminExecColors(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceSubtle: Color,
    val hairlineBorder: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val topBarBg: Color,
    val accentTeal: Color,
    val accentEmerald: Color,
    val accentIndigo: Color,
    val accentAmber: Color,
    val accentCrimson: Color,
)
