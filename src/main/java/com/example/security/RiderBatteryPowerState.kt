package com.example.security

/**
 * Immutable state of Battery & Power Optimization settings.
 */
data class RiderBatteryPowerState(
    val levelPercent: Int = 100,
    val isCharging: Boolean = false,
    val isPowerSaveMode: Boolean = false,
    val isIgnoringBatteryOptimizations: Boolean = false,
    val criticalThresholdPercent: Int = RiderBatteryPowerMonitor.DEFAULT_CRITICAL_THRESHOLD_PERCENT,
    val isSimulatedOverride: Boolean = false
) {
    // Critical Battery means not charging and either at or below the threshold or Power Save Mode active
    val isCriticalPower: Boolean
        get() = !isCharging && (levelPercent <= criticalThresholdPercent || isPowerSaveMode)

    // Throttle GPS when not charging and either below the threshold or Power Save Mode active
    val isGpsThrottled: Boolean
        get() = !isCharging && (levelPercent < criticalThresholdPercent || isPowerSaveMode)

    /**
     * The boundary differs from isCriticalPower: at exactly 20% and not charging, power is
     * critical but GPS still polls every 2000 ms.
     */
    val gpsUpdateIntervalMs: Long
        get() = if (isGpsThrottled) RiderBatteryPowerMonitor.LOW_BATTERY_GPS_INTERVAL_MS
        else RiderBatteryPowerMonitor.NORMAL_GPS_INTERVAL_MS

    val gpsMinDistanceMeters: Float
        get() = if (isGpsThrottled) RiderBatteryPowerMonitor.LOW_BATTERY_GPS_MIN_DISTANCE_METERS
        else RiderBatteryPowerMonitor.NORMAL_GPS_MIN_DISTANCE_METERS

    /**
     * Hard-coded text that does not read the constants, so change both together.
     */
    val gpsFrequencyLabel: String
        get() = if (isGpsThrottled) "15s / 25m (Battery Saver)" else "2s / 3m (High Precision)"
}
