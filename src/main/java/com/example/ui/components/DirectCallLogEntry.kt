package com.example.ui.components

/**
 * Data class representing a logged record for direct phone dial events.
 */
data class DirectCallLogEntry(
    val callId: String,
    val orderId: String,
    val callerRole: String,
    val callerName: String,
    val receiverRole: String,
    val receiverName: String,
    val dialedPhoneNumber: String,
    val timestamp: String,
    val cloudStatus: String = "ONLINE_CLOUD_SYNCED"
)
