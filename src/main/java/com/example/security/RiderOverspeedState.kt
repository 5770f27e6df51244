/*
 * Immutable speed-alarm snapshot; copy() produces updated states.
 */
package com.example.security

data class RiderOverspeedState(
    val currentSpeedKmh: Int = 0,
    val speedLimitKmh: Int = 60,
    val isAlarmRinging: Boolean = false,
    val isSafetySimulationMode: Boolean = false,
    val isLiveGpsListening: Boolean = false
) {
    /**
     * Strictly greater: 60 at limit 60 is not overspeeding.
     */
    val isOverspeeding: Boolean
        get() = currentSpeedKmh > speedLimitKmh
}
