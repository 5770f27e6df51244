/*
 * Applies a surge preset through the repository. On success it replaces the pricing config with
 * the copy the server returns and sets a confirmation banner; on failure neither state changes.
 */
package com.example.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.example.data.model.PricingConfig
import com.example.data.model.SurgePreset
import com.example.data.repository.SharedOrderRepository

suspend fun applySurgePresetAction(
    repository: SharedOrderRepository,
    preset: SurgePreset,
    adminToken: String,
    pricingConfigState: MutableState<PricingConfig>,
    adminActionBannerState: MutableState<String>
) {
    repository.applySurgePresetAdmin(preset = preset, adminToken = adminToken).onSuccess { updated ->
        pricingConfigState.value = updated
        adminActionBannerState.value = "Surge Preset Applied: ${updated.surgePresetName} (${updated.surgeMultiplier}x)!"
    }
}
