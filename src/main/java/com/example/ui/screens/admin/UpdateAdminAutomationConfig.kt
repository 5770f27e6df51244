/*
 * Saves the admin's edited automation config through the repository with the admin token and turns
 * the returned Result into a banner message, so either outcome replaces whatever text the banner
 * held before.
 */
package com.example.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.example.data.model.AdminAutomationConfig
import com.example.data.repository.SharedOrderRepository

/**
 * Saves a new [AdminAutomationConfig] to the backend and reports the outcome in the admin
 * action banner.
 */
internal suspend fun updateAdminAutomationConfig(
    repository: SharedOrderRepository,
    updatedConfig: AdminAutomationConfig,
    adminToken: String,
    adminActionBanner: MutableState<String>
) {
    val updateResult = repository.updateAdminAutomationConfig(updatedConfig, adminToken)
    // The success value is not read; only a fixed confirmation text is shown.
    updateResult.onSuccess {
        adminActionBanner.value =
            "✓ Automated Backend Operations & Full-Time/Part-Time Quotas saved by Jordan Avery!"
    }
    // Falls back to fixed text when the error carries no message.
    updateResult.onFailure { err ->
        adminActionBanner.value = err.message ?: "Failed to save automation rules"
    }
}
