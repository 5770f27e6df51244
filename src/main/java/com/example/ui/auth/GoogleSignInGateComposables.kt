/*
 * Shared button labels are kept as Compose lambdas, and each small-label lambda renders one
 * Material3 Text in labelSmall typography.
 */
package com.example.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this lambda be passed straight as a Material3 Button's content slot.
 */
internal val downloadApksButtonContent: @Composable
RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "⬇ Download APKs",
            color = androidx.compose.ui.graphics.Color.White,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall
        )
    }

/**
 * Color here takes an ARGB value, and the leading FF makes it fully opaque.
 */
internal val shareApkButtonContent: @Composable
RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "📤 Share / Send APK",
            color = androidx.compose.ui.graphics.Color(0xFF14532D),
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall
        )
    }

/**
 * With no color set, Text falls back to the surrounding content color.
 */
internal val closeButtonContent: @Composable
RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Close",
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall
        )
    }

// Placeholder content that renders nothing
internal val emptyContent: @Composable
() -> Unit = {
    }
