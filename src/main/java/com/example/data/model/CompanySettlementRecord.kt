package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * settledAt defaults to the moment the record is built, stored as 12-hour US-formatted text rather
 * than a timestamp.
 */
data class CompanySettlementRecord(
    val settlementId: String,
    val utrNumber: String, // Bank Reference UTR
    val grossGatewayAmountPaise: Long, // Total gross customer collections
    val gatewayFeePaise: Long, // Gateway fee deductions
    val netSettledToBankPaise: Long, // Net amount moved to bank
    val destinationBankAccount: String,
    val status: CompanySettlementStatus = CompanySettlementStatus.SETTLED_IN_BANK,
    val orderIdsIncluded: List<String> = emptyList(),
    val initiatedByAdmin: String = "Jordan Avery (Admin)",
    val settledAt: String = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date())
) {
    /**
     * Derived on each read, e.g. 12345 paise gives 123.45 rupees.
     */
    val netSettledInr: Double get() = netSettledToBankPaise / 100.0
}
