/*
 * Builds one light Material 3 color scheme from the brand colors and applies it to whatever
 * content QuickDeliveryTheme wraps. No dark scheme exists here, so wrapped content always gets
 * these light colors.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ============================================================
// QUICKDELIVERY BRAND COLOR PALETTE
// ============================================================
val PrimaryTeal = Color(0xFF00A896)
val DarkTeal = Color(0xFF028090)
val BrandOrange = Color(0xFFFF6B35)

val DeepNavy = Color(0xFF0D1B2A)
val LightBackground = Color(0xFFF4F9F9)

/**
 * Color roles not named here keep lightColorScheme's defaults.
 */
private val QuickDeliveryLightColorScheme = lightColorScheme(
    primary = PrimaryTeal,
    onPrimary = Color.White,
    secondary = BrandOrange,
    onSecondary = Color.White,
    tertiary = DarkTeal,
    background = LightBackground,
    onBackground = DeepNavy,
    surface = Color.White,
    onSurface = DeepNavy
)

@Composable
fun QuickDeliveryTheme(
    content: @Composable () -> Unit
) {
    // Only the colors are overridden; typography and shapes stay at MaterialTheme defaults.
    MaterialTheme(
        colorScheme = QuickDeliveryLightColorScheme,
        content = content
    )
}
