/*
 * Records a blocked IP and reason; blockedAt defaults to creation time, blockedBy to a fixed
 * firewall label.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class BlacklistedIpEntry(
    val ipAddress: String,
    val reason: String,
    val blockedAt: String = SimpleDateFormat("dd MMM, HH:mm:ss", Locale.US).format(Date()),
    val blockedBy: String = "Layer-8 Firewall"
)
