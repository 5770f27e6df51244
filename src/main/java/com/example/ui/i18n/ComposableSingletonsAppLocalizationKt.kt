/*
 * Holds a composable lambda that draws the filled Language icon in a fixed ARGB tint, with no
 * content description.
 */
package com.example.ui.i18n

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val languageIconContent = @Composable {
    Icon(
        imageVector = Icons.Default.Language,
        contentDescription = null,
        tint = Color(0xFF00A896),
    )
}
