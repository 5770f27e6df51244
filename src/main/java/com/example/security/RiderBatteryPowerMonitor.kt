package com.example.security

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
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
    const val DEFAULT_CRITICAL_THRESHOLD_PERCENT = 20

    const val NORMAL_GPS_INTERVAL_MS = 2000L
    const val NORMAL_GPS_MIN_DISTANCE_METERS = 3.0f

    const val LOW_BATTERY_GPS_INTERVAL_MS = 15000L
    const val LOW_BATTERY_GPS_MIN_DISTANCE_METERS = 25.0f

    private val _powerState = MutableStateFlow(RiderBatteryPowerState())
    val powerState: StateFlow<RiderBatteryPowerState> = _powerState.asStateFlow()

    /**
     * Copy-on-write: notification iterates a snapshot, so listeners may remove themselves
     * mid-callback. Lambdas compare by reference.
     */
    private val gpsListeners = CopyOnWriteArrayList<(Boolean, Long, Float) -> Unit>()

    fun addGpsReconfigurationListener(listener: (Boolean, Long, Float) -> Unit) {
        if (!gpsListeners.contains(listener)) {
            gpsListeners.add(listener)
        }
    }

    fun removeGpsReconfigurationListener(listener: (Boolean, Long, Float) -> Unit) {
        gpsListeners.remove(listener)
    }

    private fun notifyListenersIfNeeded(prev: RiderBatteryPowerState, updated: RiderBatteryPowerState) {
        // Only throttling or interval changes notify; min distance follows the same flag. A drop
        // from 80% to 79% notifies nobody.
        val changed = prev.isGpsThrottled != updated.isGpsThrottled ||
                      prev.gpsUpdateIntervalMs != updated.gpsUpdateIntervalMs
        if (changed) {
            gpsListeners.forEach {
                try {
                    // A throwing listener is ignored so later listeners still run.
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
        // Simulated state is kept so battery broadcasts cannot overwrite it.
        if (currentState.isSimulatedOverride) {
            return currentState
        }

        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val powerSaveMode = pm?.isPowerSaveMode ?: false
        
        // Safety check for ignoring battery optimizations status
        val isIgnoringOpts = try {
            pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false
        } catch (_: Throwable) {
            false
        }

        val batteryIntent: Intent? = try {
            // A null receiver just returns the sticky battery broadcast; nothing is registered or
            // needs unregistering.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } catch (_: Throwable) {
            null
        }

        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        
        // E.g. level 45 on scale 50 gives 90. Missing extras give 100, so no throttling unless
        // Power Save Mode is on.
        val levelPercent = if (level >= 0 && scale > 0) {
            ((level.toFloat() / scale.toFloat()) * 100f).toInt().coerceIn(0, 100)
        } else {
            100 // Fallback default
        }

        val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Full counts as charging, so it disables throttling.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                         status == BatteryManager.BATTERY_STATUS_FULL

        val oldState = _powerState.value
        val updated = RiderBatteryPowerState(
            levelPercent = levelPercent,
            isCharging = isCharging,
            isPowerSaveMode = powerSaveMode,
            isIgnoringBatteryOptimizations = isIgnoringOpts,
            criticalThresholdPercent = DEFAULT_CRITICAL_THRESHOLD_PERCENT,
            isSimulatedOverride = false
        )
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
        // Power Save defaults on below the threshold, so simulating 15% alone throttles GPS.
        val oldState = _powerState.value
        // Clamped to 1..100, unlike real readings' 0..100. The optimization flag carries over
        // since simulation skips the system.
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
        val oldState = _powerState.value
        // Cleared first so refreshFromSystem does not return early. Without a context, defaults
        // are restored instead of a system reading.
        _powerState.value = _powerState.value.copy(isSimulatedOverride = false)
        return if (context != null) {
            refreshFromSystem(context)
        } else {
            val resetState = RiderBatteryPowerState()
            _powerState.value = resetState
            notifyListenersIfNeeded(oldState, resetState)
            resetState
        }
    }
}
