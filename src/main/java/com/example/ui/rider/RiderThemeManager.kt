/*
 * Holds the dark-mode flag as an observable flow backed by private shared preferences, defaulting
 * to light mode when nothing is stored.
 */
package com.example.ui.rider

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RiderThemeManager {
    private const val PREFS_NAME = "quick_delivery_rider_theme_prefs"
    private const val KEY_DARK_MODE = "is_dark_mode"

    private val _isDarkMode = MutableStateFlow<Boolean>(false)
    val isDarkMode: StateFlow<Boolean> = _isDarkMode.asStateFlow()

    private var initialized = false

    fun ensureLoaded(context: Context) {
        // Reads storage once per process; later calls keep whatever setDarkMode has set.
        if (initialized) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedDarkMode = prefs.getBoolean(KEY_DARK_MODE, false)
        _isDarkMode.value = savedDarkMode
        initialized = true
    }

    fun setDarkMode(context: Context, enabled: Boolean) {
        _isDarkMode.value = enabled
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_DARK_MODE, enabled).apply()
    }

    fun toggleTheme(context: Context) {
        // Flips the value held in memory, so calling it before ensureLoaded toggles from the
        // default false.
        val nextMode = !_isDarkMode.value
        setDarkMode(context, nextMode)
    }
}
