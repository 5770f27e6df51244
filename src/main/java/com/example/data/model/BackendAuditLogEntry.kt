/*
 * Holds one audit record of who did what; timestamp defaults to creation time as day, month and
 * 24-hour clock, without a year.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class BackendAuditLogEntry(
    val logId: String,
    val timestamp: String = SimpleDateFormat("dd MMM, HH:mm:ss", Locale.US).format(Date()),
    val actorRole: String,
    val actorId: String,
    val action: String,
    val details: String
)
