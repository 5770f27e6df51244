package com.example.ui.i18n

/**
 * Strings of the language selector and the language dialog. The title and the close button take
 * the same language's menuChangeLanguage and dialog_close from DynamicUiStringsCatalog, so they
 * follow that table, including its fallback to English. languageLabel and selectLanguageSubtitle
 * are held by no table and read in English for every language.
 */
data class AppStrings(
    val languageLabel: String,
    val selectLanguageTitle: String,
    val selectLanguageSubtitle: String,
    val closeText: String
) {
    companion object {
        fun forLanguage(lang: AppLanguage): AppStrings {
            val uiStrings = DynamicUiStringsCatalog.forLanguage(lang)
            return AppStrings(
                languageLabel = "Language",
                selectLanguageTitle = uiStrings.menuChangeLanguage,
                selectLanguageSubtitle = "Choose your app language",
                closeText = uiStrings.dialog_close
            )
        }
    }
}
