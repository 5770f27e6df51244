/*
 * A notification for a target app about an order, where recipientId defaults to "ALL" and the
 * timestamp to creation time as 12-hour hh:mm:ss.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class AppNotificationEvent(
    val id: String,
    val targetApp: String,
    val recipientId: String = "ALL", 
    val title: String,
    val message: String,
    val orderId: String,
    val timestamp: String = SimpleDateFormat("hh:mm:ss a", Locale.US).format(Date())
)
