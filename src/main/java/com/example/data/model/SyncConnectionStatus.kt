/*
 * Connection states for sync, each carrying the fixed label text shown for it.
 */
package com.example.data.model

enum class SyncConnectionStatus(val displayLabel: String) {
    CONNECTED("Connected • Authoritative Real-Time Sync"),
    RECONNECTING("Reconnecting • Bounded Retry in Progress"),
    DEGRADED_OFFLINE_QUEUE("Degraded Network • Recovery Queue Active")
}
