/*
 * Hides a non-error status banner after a 3800 ms delay. The error flag is checked only before the
 * wait, and error banners stay.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearStatusBannerAfterDelay(
    statusBanner: MutableState<String?>,
    isErrorBanner: MutableState<Boolean>
) {
    val lastBanner = statusBanner.value
    val isError = isErrorBanner.value
    if (lastBanner != null && !isError) {
        delay(3800)
        statusBanner.value = null
    }
}
