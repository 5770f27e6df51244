/*
 * Clears the status banner and its error mark once storage permission is granted, but only when
 * the banner text mentions permission in any letter case.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun clearPermissionBannerIfGranted(
    isCustomerStorageGranted: State<Boolean>,
    statusBanner: MutableState<String?>,
    isErrorBanner: MutableState<Boolean>
) {
    val isGranted = isCustomerStorageGranted.value
    val lastBanner = statusBanner.value
    if (isGranted && lastBanner != null && lastBanner.contains("permission", ignoreCase = true)) {
        statusBanner.value = null
        isErrorBanner.value = false
    }
}
