/*
 * Keeps one process-wide battery and power-save reading in a StateFlow, tells registered GPS
 * listeners when the derived polling policy changes, and shows that reading as a Compose card.
 * Real readings come from refreshFromSystem, which the card calls once on entry and then from a
 * receiver it registers for battery and power-save broadcasts. simulateBatteryState instead pins a
 * test value and sets an override flag, so refreshFromSystem returns early until clearSimulation
 * clears that flag. Every write to the flow passes through notifyListenersIfNeeded, so listeners
 * hear only about changes in throttling or interval.
 */
package com.example.security

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Battery & Power Optimization Monitor Singleton
 * Tracks battery telemetry dynamically and controls GPS polling frequency.
 * Implements dynamic throttling to save battery when levels are under 20% or in Power Save Mode,
 * while retaining precision high-frequency polling (<5s) when charging or high level.
 */
object RiderBatteryPowerMonitor {
    /**
     * Shared cut-off for both derived flags. RiderBatteryPowerState compares against it with <=
     * for critical power but with < for GPS throttling, so at exactly 20% while discharging
     * without power save the card reports critical while GPS stays at the normal interval.
     */
    const val DEFAULT_CRITICAL_THRESHOLD_PERCENT = 20

    /**
     * Normal policy used when not throttled: a fix every 2 s or every 3 m. Listeners receive these
     * values as the Long and Float arguments.
     */
    const val NORMAL_GPS_INTERVAL_MS = 2000L
    const val NORMAL_GPS_MIN_DISTANCE_METERS = 3.0f

    /**
     * Throttled policy: 15 s and 25 m. The card's chip feedback text and gpsFrequencyLabel repeat
     * these numbers as literals, so changing them here leaves that text stale.
     */
    const val LOW_BATTERY_GPS_INTERVAL_MS = 15000L
    const val LOW_BATTERY_GPS_MIN_DISTANCE_METERS = 25.0f

    /**
     * The only mutable copy of the reading, starting from the default state (100%, discharging, no
     * override). Readers see it only through the read-only powerState view.
     */
    private val _powerState = MutableStateFlow(RiderBatteryPowerState())
    val powerState: StateFlow<RiderBatteryPowerState> = _powerState.asStateFlow()

    /**
     * Copy-on-write list, so a listener can add or remove itself while forEach iterates, with no
     * ConcurrentModificationException.
     */
    private val gpsListeners = CopyOnWriteArrayList<(Boolean, Long, Float) -> Unit>()

    /**
     * The duplicate check uses lambda equality, which in practice means the same function
     * instance. Passing a fresh lambda with the same body registers it a second time, and removal
     * also needs the original instance.
     */
    fun addGpsReconfigurationListener(listener: (Boolean, Long, Float) -> Unit) {
        if (!gpsListeners.contains(listener)) {
            gpsListeners.add(listener)
        }
    }

    fun removeGpsReconfigurationListener(listener: (Boolean, Long, Float) -> Unit) {
        gpsListeners.remove(listener)
    }

    /**
     * Compares the previous and new state and calls each listener only when the throttle flag or
     * interval differs. The min distance is not compared because it is derived from the same
     * throttle flag. Going from 85% to 60%, for example, notifies nobody, while going from 85% to
     * 15% sends (true, 15000, 25.0).
     */
    private fun notifyListenersIfNeeded(prev: RiderBatteryPowerState, updated: RiderBatteryPowerState) {
        val changed = prev.isGpsThrottled != updated.isGpsThrottled ||
                      prev.gpsUpdateIntervalMs != updated.gpsUpdateIntervalMs
        if (changed) {
            gpsListeners.forEach {
                try {
                    it(updated.isGpsThrottled, updated.gpsUpdateIntervalMs, updated.gpsMinDistanceMeters)
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Actively reads Battery state and Power Save Mode from Android OS System Services.
     * If in simulated override mode, skips hardware updates.
     */
    fun refreshFromSystem(context: Context): RiderBatteryPowerState {
        val currentState = _powerState.value
        // While a simulation is active, real broadcasts change nothing, and the current simulated
        // state is returned unchanged.
        if (currentState.isSimulatedOverride) {
            return currentState
        }

        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val powerSaveMode = pm?.isPowerSaveMode ?: false
        
        // Safety check for ignoring battery optimizations status
        val isIgnoringOpts = try {
            // A missing PowerManager or a thrown call both end as false, so the flag never blocks
            // the refresh.
            pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false
        } catch (_: Throwable) {
            false
        }

        val batteryIntent: Intent? = try {
            // A null receiver does not register anything. It only returns the last sticky battery
            // broadcast, or null, which is handled below as an unknown level.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } catch (_: Throwable) {
            null
        }

        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        
        // Scales the raw level to a percentage using the reported scale. For example, level 45 on
        // scale 50 gives 90. A missing or invalid pair falls back to 100, which reads as healthy
        // and unthrottled.
        val levelPercent = if (level >= 0 && scale > 0) {
            ((level.toFloat() / scale.toFloat()) * 100f).toInt().coerceIn(0, 100)
        } else {
            100 // Fallback default
        }

        val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging, which clears both the critical and throttle flags
        // regardless of level.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                         status == BatteryManager.BATTERY_STATUS_FULL

        val oldState = _powerState.value
        // Builds a complete new state each time with the default threshold and the override
        // cleared. Any previously simulated values are fully replaced.
        val updated = RiderBatteryPowerState(
            levelPercent = levelPercent,
            isCharging = isCharging,
            isPowerSaveMode = powerSaveMode,
            isIgnoringBatteryOptimizations = isIgnoringOpts,
            criticalThresholdPercent = DEFAULT_CRITICAL_THRESHOLD_PERCENT,
            isSimulatedOverride = false
        )
        // The flow is written before listeners run, so a listener that reads powerState sees the
        // new value.
        _powerState.value = updated
        notifyListenersIfNeeded(oldState, updated)
        return updated
    }

    /**
     * Injects a simulated battery override value (clamped to 1 - 100) and active charge state.
     */
    fun simulateBatteryState(
        levelPercent: Int,
        isCharging: Boolean = false,
        isPowerSaveMode: Boolean = levelPercent < DEFAULT_CRITICAL_THRESHOLD_PERCENT
    ): RiderBatteryPowerState {
        val oldState = _powerState.value
        val updated = RiderBatteryPowerState(
            levelPercent = levelPercent.coerceIn(1, 100),
            isCharging = isCharging,
            isPowerSaveMode = isPowerSaveMode,
            isIgnoringBatteryOptimizations = _powerState.value.isIgnoringBatteryOptimizations,
            criticalThresholdPercent = DEFAULT_CRITICAL_THRESHOLD_PERCENT,
            isSimulatedOverride = true
        )
        _powerState.value = updated
        notifyListenersIfNeeded(oldState, updated)
        return updated
    }

    /**
     * Clears any simulated state override and restores real reading from Android system.
     */
    fun clearSimulation(context: Context? = null): RiderBatteryPowerState {
        // Captured before the flag is cleared, so the no-context branch compares listeners against
        // the simulated policy.
        val oldState = _powerState.value
        // The override must be lowered first, otherwise refreshFromSystem would hit its early
        // return and keep the simulated values. Only the flag changes, so the derived GPS fields
        // stay equal and this intermediate write notifies nobody. refreshFromSystem then compares
        // the real reading against the simulated policy.
        _powerState.value = _powerState.value.copy(isSimulatedOverride = false)
        return if (context != null) {
            refreshFromSystem(context)
        } else {
            // Without a context there is nothing to read, so the state falls back to the defaults,
            // which are 100% and unthrottled.
            val resetState = RiderBatteryPowerState()
            _powerState.value = resetState
            notifyListenersIfNeeded(oldState, resetState)
            resetState
        }
    }
}

/**
 * Shows the live battery state for a rider and raises an emergency dialog when power is critical
 * during an active delivery. Reassignment is left to the caller through onEmergencyReassignOrder.
 */
@Composable
fun RiderBatteryPowerMonitorCard(
    activeOrders: List<CustomerOrder>,
    onEmergencyReassignOrder: (CustomerOrder) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val powerState by RiderBatteryPowerMonitor.powerState.collectAsState()
    // Records the order the critical dialog was last closed for, so it stays hidden for that order
    // but returns if a different active order appears.
    var dismissedForOrderId by remember { mutableStateOf<String?>(null) }
    var statusFeedback by remember { mutableStateOf<String?>(null) }

    // Register battery and power-save BroadcastReceiver
    DisposableEffect(context) {
        RiderBatteryPowerMonitor.refreshFromSystem(context)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Goes through refreshFromSystem, so broadcasts are ignored while a simulation is
                // active.
                RiderBatteryPowerMonitor.refreshFromSystem(receiverContext)
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        // A failed registration is swallowed. The card then shows only the initial reading and
        // whatever simulations set.
        runCatching { context.registerReceiver(receiver, filter) }
        onDispose {
            // A failed unregistration is also swallowed, including the case where registration
            // above never succeeded.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    // The first order in list order that is assigned, picked up or in transit is the one the
    // dialog protects. Later active orders are not considered.
    val activeDeliveryOrder = activeOrders.firstOrNull {
        it.orderStatus == OrderStatus.RIDER_ASSIGNED ||
        it.orderStatus == OrderStatus.PICKED_UP ||
        it.orderStatus == OrderStatus.IN_TRANSIT
    }

    // All three conditions must hold. A dismissal for order A does not suppress the dialog when
    // order B becomes the first active one.
    val showCriticalModal = powerState.isCriticalPower && activeDeliveryOrder != null && dismissedForOrderId != activeDeliveryOrder.orderId

    // The second null check lets Kotlin smart-cast activeDeliveryOrder inside the dialog lambdas.
    if (showCriticalModal && activeDeliveryOrder != null) {
        // Critical battery emergency dialog
        AlertDialog(
            onDismissRequest = { dismissedForOrderId = activeDeliveryOrder.orderId },
            icon = {
                Icon(
                    imageVector = Icons.Default.BatteryAlert,
                    contentDescription = "Critical Battery"
                )
            },
            title = {
                Text(
                    text = "Critical Battery Alert (${powerState.levelPercent}%)",
                    color = Color(0xFF991B1B),
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows the power-save note because power save alone makes power critical,
                    // even at a high level such as 85%.
                    Text(
                        text = "Your device battery is at ${powerState.levelPercent}% " +
                               "${if (powerState.isPowerSaveMode) "(System Power Save Mode Active) " else ""}" +
                               "during active delivery #${activeDeliveryOrder.orderId}.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = "To prevent stranding the customer's parcel if your phone powers off, you can immediately reassign this order to a nearby partner or connect your bike charger.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF475569)
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        onEmergencyReassignOrder(activeDeliveryOrder)
                        dismissedForOrderId = activeDeliveryOrder.orderId
                        statusFeedback = "Emergency reassignment triggered for Order #${activeDeliveryOrder.orderId}."
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626)),
                    modifier = Modifier.testTag("rider_battery_emergency_reassign_btn")
                ) {
                    // The callback runs before the dismissal is recorded. Whatever the caller does
                    // with the order, the dialog stays closed for that order id.
                    Text(text = "Trigger Emergency Reassignment", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = {
                        dismissedForOrderId = activeDeliveryOrder.orderId
                        statusFeedback = "Alert acknowledged for Order #${activeDeliveryOrder.orderId}. Please connect charger."
                    },
                    modifier = Modifier.testTag("rider_battery_acknowledge_btn")
                ) {
                    // This button only records the dismissal and a message. It does not change any
                    // battery or GPS state.
                    Text(text = "Acknowledge & Charge Device")
                }
            }
        )
    }

    // Card colours follow the critical flag, not the raw level, so power save at a high level
    // still colours the card as critical.
    val containerColor = if (powerState.isCriticalPower) Color(0xFFFEF2F2) else Color.White
    val borderColor = if (powerState.isCriticalPower) Color(0xFFDC2626) else Color(0xFFE2E8F0)
    // Critical takes priority, then any level at or below 40. For example, 30% while charging is
    // not critical and gets the amber accent.
    val accentColor = if (powerState.isCriticalPower) {
        Color(0xFFDC2626)
    } else if (powerState.levelPercent <= 40) {
        Color(0xFFD97706) // Amber
    } else {
        Color(0xFF10B981) // Emerald green
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("rider_battery_monitor_card"),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        border = BorderStroke(1.dp, borderColor)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Top row: Battery Level indicator and status
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Charging is checked first, and any critical state already implies not
                    // charging, so the two icons never compete.
                    Icon(
                        imageVector = when {
                            powerState.isCharging -> Icons.Default.BatteryChargingFull
                            powerState.isCriticalPower -> Icons.Default.BatteryAlert
                            else -> Icons.Default.BatteryFull
                        },
                        contentDescription = "Battery Status",
                        modifier = Modifier.size(22.dp),
                        tint = accentColor
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "PowerManager Active Delivery Guard",
                            color = Color(0xFF0D1B2A),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall
                        )
                        // The charging text follows isCharging, which is also true for a full
                        // battery.
                        Text(
                            text = "Battery: ${powerState.levelPercent}% " +
                                   "\u2022 ${if (powerState.isCharging) "Charging" else "Discharging"}" +
                                   "${if (powerState.isPowerSaveMode) " \u2022 Power Saver ON" else " \u2022 Normal Power"}",
                            color = accentColor,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                // Health badge
                Surface(
                    color = accentColor.copy(alpha = 0.14f),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    // The badge turns critical whenever isCriticalPower is true, including power
                    // save at a high level, even though its text names a percentage.
                    Text(
                        text = if (powerState.isCriticalPower) "CRITICAL (\u226420%)" else "HEALTHY",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = accentColor,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Battery Progress bar
            LinearProgressIndicator(
                progress = { (powerState.levelPercent / 100f).coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp),
                color = accentColor,
                trackColor = Color(0xFFE2E8F0)
            )

            // Battery-dependent GPS adjustment policy
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = if (powerState.isGpsThrottled) Color(0xFFFEF3C7) else Color(0xFFF0FDF4),
                        shape = RoundedCornerShape(8.dp)
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Uses isGpsThrottled rather than isCriticalPower, so at exactly 20% the row can
                // show standard GPS while the card shows critical.
                Text(
                    text = if (powerState.isGpsThrottled) "GPS Throttled (<20%): ${powerState.gpsFrequencyLabel}" else "GPS Standard: ${powerState.gpsFrequencyLabel}",
                    color = if (powerState.isGpsThrottled) Color(0xFF92400E) else Color(0xFF166534),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    text = if (powerState.isGpsThrottled) "\uD83D\uDD0B Eco Saver" else "\u26A1 High Precision",
                    color = if (powerState.isGpsThrottled) Color(0xFFB45309) else Color(0xFF15803D),
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Simulation chips for test scenarios
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Selected only while a simulation at exactly 15% is active. Clearing the
                // dismissal lets the dialog reappear for the current order after the simulated
                // drop.
                FilterChip(
                    selected = powerState.isSimulatedOverride && powerState.levelPercent == 15,
                    onClick = { 
                        dismissedForOrderId = null
                        RiderBatteryPowerMonitor.simulateBatteryState(levelPercent = 15, isCharging = false, isPowerSaveMode = true)
                        statusFeedback = "Battery Saver Active: GPS update frequency reduced to 15s."
                    },
                    label = { Text(text = "Simulate 15% (Critical)", style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier.testTag("simulate_critical_battery_chip")
                )
                // Passing power save as false means 85% while discharging is healthy and
                // unthrottled.
                FilterChip(
                    selected = powerState.isSimulatedOverride && powerState.levelPercent == 85,
                    onClick = { 
                        dismissedForOrderId = null
                        RiderBatteryPowerMonitor.simulateBatteryState(levelPercent = 85, isCharging = false, isPowerSaveMode = false)
                        statusFeedback = "Normal Battery: High-precision 2s GPS active."
                    },
                    label = { Text(text = "Simulate 85% (Normal)", style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier.testTag("simulate_normal_battery_chip")
                )
                // Selected whenever no override is set, including on first display. Passing the
                // context makes clearSimulation re-read the real battery rather than resetting to
                // defaults.
                FilterChip(
                    selected = !powerState.isSimulatedOverride,
                    onClick = { 
                        dismissedForOrderId = null
                        RiderBatteryPowerMonitor.clearSimulation(context)
                        statusFeedback = "Live device battery sync restored."
                    },
                    label = { Text(text = "Live Device Battery", style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier.testTag("live_device_battery_chip")
                )
            }

            // Feedback persists across recompositions until another button or chip replaces it. It
            // is null, and hidden, until the first action.
            if (statusFeedback != null) {
                Text(
                    text = statusFeedback ?: "",
                    color = Color(0xFF065F46),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
