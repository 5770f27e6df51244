/*
 * Account approval states, parsed leniently from stored text.
 */
package com.example.data.cloud

import java.util.Locale

enum class B2bDukaanStatus {
    PENDING_ADMIN_APPROVAL,
    APPROVED,
    SUSPENDED;

    companion object {
        fun fromString(raw: String?): B2bDukaanStatus {
            // Locale.ROOT keeps uppercasing independent of the device locale. Null, blank or
            // unknown text falls to PENDING_ADMIN_APPROVAL.
            val normalized = raw?.trim()?.uppercase(Locale.ROOT)
            return when (normalized) {
                "APPROVED" -> APPROVED
                "SUSPENDED" -> SUSPENDED
                else -> PENDING_ADMIN_APPROVAL
            }
        }
    }
}
