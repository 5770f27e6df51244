/*
 * Lists the supported languages with their language tags and display names, turns each into a
 * Locale, and maps a stored code back to an entry.
 */
package com.example.ui.i18n

import java.util.Locale

enum class AppLanguage(
    val code: String,
    val nativeName: String,
    val englishName: String,
) {
    ENGLISH("en", "English", "English"),
    HINDI("hi", "हिन्दी", "Hindi"),
    MARATHI("mr", "मराठी", "Marathi"),
    GUJARATI("gu", "ગુજરાતી", "Gujarati"),
    TAMIL("ta", "தமிழ்", "Tamil"),
    TELUGU("te", "తెలుగు", "Telugu"),
    BENGALI("bn", "বাংলা", "Bengali"),
    KANNADA("kn", "ಕನ್ನಡ", "Kannada");

    fun toLocale(): Locale = Locale.forLanguageTag(code)

    companion object {
        fun fromCode(code: String?): AppLanguage {
            if (code.isNullOrBlank()) return ENGLISH
            // The input is trimmed and compared without case, so " HI " gives HINDI, while null,
            // blank or unknown codes such as "fr" give ENGLISH.
            return entries.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) } ?: ENGLISH
        }
    }
}
