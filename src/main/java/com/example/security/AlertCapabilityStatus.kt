/*
 * Bundles notification, alarm volume, ringer and Do Not Disturb (DND) state, plus vibrator
 * presence, into an audibility check and a one-line summary.
 */
package com.example.security

data class AlertCapabilityStatus(
    val notificationPermissionGranted: Boolean,
    val alarmStreamVolume: Int,
    val alarmStreamMaxVolume: Int,
    val ringerModeLabel: String,
    val dndBlocksAlarms: Boolean,
    val hasVibratorHardware: Boolean
) {
    /**
     * True only when the volume is above zero and DND is not blocking alarms; the ringer mode and
     * the notification permission are ignored.
     */
    val isAlarmAudible: Boolean
        get() = alarmStreamVolume > 0 && !dndBlocksAlarms

    fun summaryText(): String = buildString {
        append("Notifications: ")
        append(if (notificationPermissionGranted) "Allowed" else "Off")
        append(" • Alarm Vol: ${alarmStreamVolume}/${alarmStreamMaxVolume} ($ringerModeLabel)")
        // The DND and vibrator parts appear only when true.
        if (dndBlocksAlarms) {
            append(" • DND Blocking Alarms")
        }
        if (hasVibratorHardware) {
            append(" • Vibrator Ready")
        }
    }
}
