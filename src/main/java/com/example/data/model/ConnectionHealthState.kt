/*
 * Immutable snapshot of sync connection health: status, retry counters and last error.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * lastSyncedAt defaults to the 12-hour clock time at construction, like 03:07:45 PM.
 */
data class ConnectionHealthState(
    val status: SyncConnectionStatus = SyncConnectionStatus.CONNECTED,
    val transportMode: String = "Authenticated Shared Backend + Persistent Sync",
    val isRemoteServerConfigured: Boolean = false,
    val lastSyncedAt: String = SimpleDateFormat("hh:mm:ss a", Locale.US).format(Date()),
    val retryAttempt: Int = 0,
    val maxRetries: Int = 3,
    val lastError: String? = null
)
