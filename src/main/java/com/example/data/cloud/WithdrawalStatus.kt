/*
 * Parses status text, ignoring case and surrounding spaces, into three states, where APPROVED
 * counts as PAID and null or unknown text as PENDING.
 */
package com.example.data.cloud

enum class WithdrawalStatus {
    PENDING,
    PAID,
    REJECTED;

    companion object {
        fun fromString(raw: String?): WithdrawalStatus {
            return when (raw?.trim()?.uppercase()) {
                "PAID" -> PAID
                "REJECTED" -> REJECTED
                "APPROVED" -> PAID
                else -> PENDING
            }
        }
    }
}
