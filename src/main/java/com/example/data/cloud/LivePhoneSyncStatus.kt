/*
 * Holds a snapshot of live multi-phone sync: connection state, role, synced, blocked and
 * rate-limited counts, endpoint, latency and last error.
 */
package com.example.data.cloud

/**
 * The defaults describe one unconnected phone with no error, and because every field is a val,
 * updates come from copy().
 */
data class LivePhoneSyncStatus(
    val isConnected: Boolean = false,
    val activePhoneRole: String = "UNIFIED",
    val syncedOrdersCount: Int = 0,
    val connectedPhonesCount: Int = 1,
    val connectedRolesSummary: String = "Ready for 3-Phone Live Sync",
    val lastSyncTimeLabel: String = "Connecting...",
    val activeEndpointHost: String = "",
    val lastLatencyMs: Long = 0L,
    val blockedFakeOrdersCount: Int = 0,
    val rateLimitedRequestsCount: Int = 0,
    val lastSyncError: String = ""
)
