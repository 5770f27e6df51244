package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.repository.SharedOrderRepository
import com.example.data.cloud.QuickDeliveryOperationsManager

private val OpsTeal = Color(0xFF0A3D3F)
private val OpsEmerald = Color(0xFF059669)
private val OpsOrange = Color(0xFFEA580C)
private val OpsNavy = Color(0xFF0F172A)
private val OpsCrimson = Color(0xFFDC2626)
private val OpsSlate = Color(0xFF475569)

@Composable
fun AdminPeakHourAutoSurgeCard(repository: SharedOrderRepository) {
    val context = LocalContext.current
    // Keyed on Unit, so loading starts once when the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        QuickDeliveryOperationsManager.ensureLoaded(context)
    }

    val flags by QuickDeliveryOperationsManager.remoteFeatureFlags.collectAsState()
    // Recomputed only when flags change, not on each recomposition.
    val isCurrentlyPeakActive = remember(flags) {
        flags.isCurrentHourInPeakWindow()
    }

    var feedback by remember { mutableStateOf<String?>(null) }

    val availableSlots = remember {
        listOf(
            "09-11" to "09-11 AM Morning",
            "13-15" to "01-03 PM Lunch",
            "18-21" to "06-09 PM Evening",
            "21-23" to "09-11 PM Late"
        )
    }

    // Slots currently configured remotely, parsed from the comma-separated list
    val selectedSlots = remember(flags.peakTimeSlotsCsv) {
        // For example, " 09-11, ,18-21" gives {"09-11", "18-21"}. Blank entries are dropped, so an
        // empty CSV gives an empty set rather than {""}.
        flags.peakTimeSlotsCsv
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("admin_peak_hour_auto_surge_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        // Feedback goes in as a getter and setter so the content reads and writes this card's
        // remembered state. this is the Card's column scope.
        adminPeakHourAutoSurgeCardContent(
            context = context,
            flags = flags,
            repository = repository,
            isCurrentlyPeakActive = isCurrentlyPeakActive,
            feedbackState = { feedback },
            setFeedback = { feedback = it },
            availableSlots = availableSlots,
            selectedSlots = selectedSlots,
            scope = this
        )
    }
}
