/*
 * Holds one rider's chat message about an order; an omitted timestamp defaults to creation time in
 * 12-hour form with seconds.
 */
package com.example.data.model

data class RiderChatMessage(
    val messageId: String,
    val orderId: String,
    val riderId: String,
    val riderName: String,
    val messageText: String,
    val timestamp: String = java.text.SimpleDateFormat("hh:mm:ss a", java.util.Locale.US).format(java.util.Date())
)
