/*
 * Keeps the chosen app language in a process-wide StateFlow, saves it in SharedPreferences and
 * applies it to contexts through an overridden Configuration. wrapActivityBaseContext and
 * ensureInitialized load the saved code and seed the flow. setLanguage updates the flow, the
 * default Locale and the prefs, then returns a re-localised context for the caller. Each override
 * returns a LocalizedActivityContextWrapper built on the unwrapped base, so repeated calls do not
 * stack wrappers. Most steps catch every Throwable and fall back to English or to the context
 * passed in.
 */
package com.example.ui.i18n

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppLanguageManager {
    const val PREFS_NAME = "quick_delivery_i18n_prefs"
    const val KEY_LANGUAGE_CODE = "selected_language_code"
    const val KEY_LOCALE_TAG = "selected_locale_tag"

    /**
     * Starts as English until the prefs are read.
     */
    private val _currentLanguage = MutableStateFlow(AppLanguage.ENGLISH)
    val currentLanguage: StateFlow<AppLanguage> = _currentLanguage.asStateFlow()

    /**
     * Volatile so that the unlocked early check in ensureInitialized sees writes made on other
     * threads.
     */
    @Volatile
    private var initializedFromPrefs = false

    fun getCurrentStrings(): AppStrings = AppStrings.forLanguage(_currentLanguage.value)

    /**
     * If the key is missing, the default "en" is used, and any exception while reading also gives
     * ENGLISH.
     */
    fun getPersistedLanguage(context: Context): AppLanguage {
        return try {
            val appCtx = context.applicationContext ?: context
            val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val savedCode = prefs.getString(KEY_LANGUAGE_CODE, AppLanguage.ENGLISH.code)
            AppLanguage.fromCode(savedCode)
        } catch (_: Throwable) {
            AppLanguage.ENGLISH
        }
    }

    fun applyLocaleConfigurationOverride(
        baseContext: Context,
        language: AppLanguage = _currentLanguage.value,
    ): Context {
        return try {
            // Peels off an earlier wrapper so the new override starts from the original context
            // instead of nesting.
            val unwrappedBase = (baseContext as? LocalizedActivityContextWrapper)?.unwrappedBase ?: baseContext
            val targetLocale = language.toLocale()
            // Also changes the JVM default Locale, which affects locale-sensitive formatting
            // across the whole process.
            Locale.setDefault(targetLocale)

            val resources = unwrappedBase.resources
            val configuration = Configuration(resources.configuration).apply {
                setLocale(targetLocale)
                setLocales(LocaleList(targetLocale))
                setLayoutDirection(targetLocale)
            }

            // Also pushes the locale into the base's own Resources. A failure is ignored because
            // the configuration context below still carries the locale.
            try {
                @Suppress("DEPRECATION")
                resources.updateConfiguration(configuration, resources.displayMetrics)
            } catch (_: Throwable) {
            }

            val configContext = unwrappedBase.createConfigurationContext(configuration) ?: unwrappedBase
            LocalizedActivityContextWrapper(unwrappedBase, configContext)
        } catch (_: Throwable) {
            baseContext
        }
    }

    /**
     * Unlike ensureInitialized, this reads the prefs again on every call, so each wrapped context
     * reflects the latest saved choice.
     */
    fun wrapActivityBaseContext(newBase: Context): Context {
        return try {
            val persisted = getPersistedLanguage(newBase)
            _currentLanguage.value = persisted
            initializedFromPrefs = true
            applyLocaleConfigurationOverride(newBase, persisted)
        } catch (_: Throwable) {
            newBase
        }
    }

    /**
     * Forces English without touching the flow, the flag or the prefs.
     */
    fun wrapAdminEnglishOnlyBaseContext(newBase: Context): Context {
        return try {
            applyLocaleConfigurationOverride(newBase, AppLanguage.ENGLISH)
        } catch (_: Throwable) {
            newBase
        }
    }

    /**
     * Uses double-checked locking, so only the first caller reads the prefs. The returned context
     * is discarded, and only the side effects on the default Locale and the base Resources remain.
     */
    fun ensureInitialized(context: Context) {
        if (initializedFromPrefs) return
        synchronized(this) {
            if (initializedFromPrefs) return
            val persisted = getPersistedLanguage(context)
            _currentLanguage.value = persisted
            applyLocaleConfigurationOverride(context, persisted)
            initializedFromPrefs = true
        }
    }

    /**
     * Without a context, only the in-memory flow and the default Locale change, nothing is saved
     * and null is returned.
     */
    fun setLanguage(language: AppLanguage, context: Context? = null): Context? {
        _currentLanguage.value = language
        Locale.setDefault(language.toLocale())
        context?.let { ctx ->
            initializedFromPrefs = true
            try {
                val appCtx = ctx.applicationContext ?: ctx
                val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prefs.edit()
                    .putString(KEY_LANGUAGE_CODE, language.code)
                    .putString(KEY_LOCALE_TAG, language.toLocale().toLanguageTag())
                    .commit()
            } catch (_: Throwable) {
            }
            return applyLocaleConfigurationOverride(ctx, language)
        }
        return null
    }

    /**
     * Sets the flag so that ensureInitialized will not reload a saved non-English language
     * afterwards.
     */
    fun resetToEnglishForTesting(context: Context? = null) {
        _currentLanguage.value = AppLanguage.ENGLISH
        Locale.setDefault(AppLanguage.ENGLISH.toLocale())
        initializedFromPrefs = true
        context?.let { ctx ->
            try {
                val appCtx = ctx.applicationContext ?: ctx
                val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prefs.edit()
                    .putString(KEY_LANGUAGE_CODE, AppLanguage.ENGLISH.code)
                    .putString(KEY_LOCALE_TAG, AppLanguage.ENGLISH.toLocale().toLanguageTag())
                    .commit()
            } catch (_: Throwable) {
            }
            applyLocaleConfigurationOverride(ctx, AppLanguage.ENGLISH)
        }
    }
}
