/*
 * Keeps one process-wide dark-mode flag as an observable StateFlow, read once from
 * SharedPreferences and written back on each toggle.
 */
package com.example.ui.components

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AdminExecutiveThemeManager {
    private const val PREFS_NAME = "quick_delivery_admin_theme_v1"
    private const val KEY_DARK_MODE = "admin_dark_mode"

    private val darkModeState = MutableStateFlow(false)
    val isDarkMode: StateFlow<Boolean> = darkModeState.asStateFlow()

    private var loaded = false

    fun ensureLoaded(context: Context) {
        if (loaded) return
        // Set before reading, so a failed read is never retried and the flag stays false.
        loaded = true
        runCatching {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            darkModeState.value = prefs.getBoolean(KEY_DARK_MODE, false)
        }
    }

    fun toggleDarkMode(context: Context) {
        ensureLoaded(context)
        // Flips the in-memory value first; apply writes asynchronously and failures are swallowed,
        // so storage may lag memory.
        val next = !darkModeState.value
        darkModeState.value = next
        runCatching {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_DARK_MODE, next)
                .apply()
        }
    }
}
