/*
 * Runs the same fleet rebalance, battery refresh and 350 ms pause as the plain sync, with the
 * loading flag set for their duration.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.repository.SharedOrderRepository
import com.example.security.RiderBatteryPowerMonitor

import kotlinx.coroutines.delay

internal suspend fun quickDeliveryFleetSyncAlt(
    repository: SharedOrderRepository,
    context: Context,
    isSyncLoading: MutableState<Boolean>
) {
    isSyncLoading.value = true
    try {
        AutomatedFairRiderAssignmentEngine.ensureBalancedActiveRiderFleet(repository)
        RiderBatteryPowerMonitor.refreshFromSystem(context)
        delay(350)
    } finally {
        // A finally block runs on a thrown exception or on cancellation, including cancellation
        // during delay, so the flag is reset to false in every case.
        isSyncLoading.value = false
    }
}
