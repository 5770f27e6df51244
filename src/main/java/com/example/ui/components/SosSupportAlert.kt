/*
 * One SOS alert, held as text fields plus a resolved flag, saved and synced as JSON.
 */
package com.example.ui.components

data class SosSupportAlert(
    val alertId: String,
    val orderId: String,
    val reporterRole: String,
    val reporterName: String,
    val gpsCoordinates: String,
    val routeSummary: String,
    val triggeredAt: String,
    val isResolved: Boolean = false
)
