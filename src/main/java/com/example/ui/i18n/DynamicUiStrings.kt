package com.example.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

@Composable
fun rememberDynamicUiStrings(): DynamicUiStrings {
    val language by AppLanguageManager.currentLanguage.collectAsState()
    // Keyed on language, so the catalog is looked up again only when it changes.
    return remember(language) { DynamicUiStringsCatalog.forLanguage(language) }
}
