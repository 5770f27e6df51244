package com.example.ui.components

import androidx.compose.runtime.State

import com.example.data.model.AdminAutomationConfig
import com.example.data.repository.SharedOrderRepository

/**
 * Copies the config read here, replacing only autoAssignRiderEnabled; other fields are sent as
 * read.
 */
private suspend fun updateAutomationConfig(
    repository: SharedOrderRepository,
    newVal: Boolean,
    token: String,
    automationConfig: State<AdminAutomationConfig>
) {
    val current = automationConfig.value
    repository.updateAdminAutomationConfig(current.copy(autoAssignRiderEnabled = newVal), token)
}
