/*
 * Enumerates dispute outcomes and parses loosely formatted status strings into them.
 */
package com.example.data.cloud

/** Resolution status of a dispute / refund request. */
enum class DisputeStatus {
    OPEN,
    REFUNDED,
    REJECTED;

    companion object {
        /**
         * Trims and uppercases first, so " refunded " gives REFUNDED; null, blank or unknown text
         * falls back to OPEN.
         */
        fun fromString(raw: String?): DisputeStatus =
            when (raw?.trim()?.uppercase()) {
                "REFUNDED" -> REFUNDED
                "REJECTED" -> REJECTED
                else -> OPEN
            }
    }
}
