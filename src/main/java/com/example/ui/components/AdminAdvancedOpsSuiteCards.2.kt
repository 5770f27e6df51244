package com.example.ui.components

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.example.data.cloud.AdminRemoteFeatureFlags
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.repository.SharedOrderRepository

// Click handlers and labels of the peak-hour auto-surge card.
private fun onAutoSurgeScheduleToggled(
    context: Context,
    repository: SharedOrderRepository,
    flags: State<AdminRemoteFeatureFlags>,
    feedback: MutableState<String>,
    enabled: Boolean
) {
    // Only the changed field differs; all other fields are copied from the current flags, so each
    // toggle sends a full flags object.
    QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(context, peakHourFlagsOf(flags).copy(autoSurgeScheduleEnabled = enabled), repository)
    setPeakHourFeedback(feedback, if (enabled) "⏰ Peak-Hour Auto-Surge Scheduler ENABLED (${peakHourFlagsOf(flags).peakTimeSlotsCsv})" else "Peak-Hour Auto-Surge paused")
}

private fun onPeakWindowToggled(
    isSelected: Boolean,
    selectedSlots: Set<String>,
    slotKey: String,
    context: Context,
    repository: SharedOrderRepository,
    flags: State<AdminRemoteFeatureFlags>,
    feedback: MutableState<String>
) {
    // Tapping a selected slot removes it, tapping any other slot adds it; as a set, a slot is
    // never stored twice.
    val nextSet = if (isSelected) {
        selectedSlots - slotKey
    } else {
        selectedSlots + slotKey
    }
    // An empty set gives an empty string, which the feedback shows as "None"; slots keep the set's
    // iteration order, e.g. {"A","B"} gives "A,B".
    val csv = nextSet.joinToString(",")
    QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(context, peakHourFlagsOf(flags).copy(peakTimeSlotsCsv = csv), repository)
    setPeakHourFeedback(feedback, "⏰ Peak windows updated: ${csv.ifBlank { "None" }}")
}

@Composable
private fun peakWindowLabel(slotLabel: String) {
    Text(text = slotLabel, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
}

private fun onPeakSurgeRateSelected(
    context: Context,
    mult: Double,
    repository: SharedOrderRepository,
    flags: State<AdminRemoteFeatureFlags>,
    feedback: MutableState<String>
) {
    // The multiplier is stored as given; this function applies no range check.
    QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(context, peakHourFlagsOf(flags).copy(autoSurgeScheduleMultiplier = mult), repository)
    setPeakHourFeedback(feedback, "⚡ Peak Surge rate set to ${mult}x")
}

@Composable
private fun peakSurgeRateLabel(mult: Double) {
    Text(text = "Peak ${mult}x", fontWeight = FontWeight.Bold)
}

private fun onLoadingHelperToggled(
    context: Context,
    repository: SharedOrderRepository,
    flags: State<AdminRemoteFeatureFlags>,
    feedback: MutableState<String>,
    enabled: Boolean
) {
    QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(context, peakHourFlagsOf(flags).copy(loadingHelperEnabled = enabled), repository)
    setPeakHourFeedback(feedback, if (enabled) "💪 Loading Helper Add-On LIVE in Customer App" else "Loading Helper Add-On hidden")
}
