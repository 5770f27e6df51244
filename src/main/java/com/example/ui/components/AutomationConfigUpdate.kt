package com.example.ui.components

import androidx.compose.runtime.State

import com.example.data.model.AdminAutomationConfig
import com.example.data.repository.SharedOrderRepository

/**
 * Copies the config read here, replacing only autoAssignWithoutRiderConsent; other fields are sent as
 * read.
 */
internal suspend fun updateAutomationConfig(
    repository: SharedOrderRepository,
    newVal: Boolean,
    token: String,
    automationConfig: State<AdminAutomationConfig>
) {
    val current = automationConfig.value
    repository.updateAdminAutomationConfig(current.copy(autoAssignWithoutRiderConsent = newVal), token)
}
