/*
 * Two settlement states, each with a display label; settlement records default to SETTLED_IN_BANK.
 */
package com.example.data.model

enum class CompanySettlementStatus(val displayLabel: String) {
    PENDING_IN_GATEWAY("Held by Gateway (Pending Settlement)"),
    SETTLED_IN_BANK("Settled in Company Bank Account")
}
