/*
 * Immutable snapshot of permission flags with derived getters; a default instance has
 * notifications, vibrate and internet true, so grantedCount starts at 2.
 */
package com.example.security

/**
 * Data state representing the status of all permissions used by the application.
 */
data class AppPermissionsStatus(
    val notificationsGranted: Boolean = true,
    val fineLocationGranted: Boolean = false,
    val coarseLocationGranted: Boolean = false,
    val cameraGranted: Boolean = false,
    val vibrateGranted: Boolean = true,
    val internetGranted: Boolean = true
) {
    val locationGranted: Boolean get() = fineLocationGranted || coarseLocationGranted
    /**
     * Vibrate and internet do not affect this flag.
     */
    val allRuntimePermissionsGranted: Boolean get() =
        notificationsGranted && locationGranted && cameraGranted

    /**
     * With location false and the other three true, this returns 3.
     */
    val grantedCount: Int get() {
        var count = 0
        if (notificationsGranted) count++
        if (locationGranted) count++
        if (cameraGranted) count++
        if (vibrateGranted) count++
        return count
    }
    val totalCount: Int get() = 4
}
