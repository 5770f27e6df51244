/*
 * Describes one company ledger movement in paise, with the funds and receivable balances after it,
 * and renders it as a signed rupee string.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class CompanyLedgerEntry(
    val entryId: String,
    val type: CompanyLedgerEntryType,
    val title: String,
    val subtitle: String,
    val amountPaise: Long, // The transaction amount in paise
    val isCreditToCompany: Boolean, // Does this increase the company's bank deposits / cash balance?
    val orderId: String? = null,
    val riderId: String? = null,
    val transactionReference: String,
    val bankSettlementUtr: String? = null,
    val availableCompanyFundsAfterPaise: Long = 0L,
    val outstandingReceivableAfterPaise: Long = 0L,
    val createdBy: String = "Backend Ledger Engine",
    val timestamp: String = SimpleDateFormat("dd MMM, hh:mm:ss a", Locale.US).format(Date())
) {
    /**
     * Dividing by 100.0 keeps the fraction: 12345 paise gives 123.45.
     */
    val amountInr: Double get() = amountPaise / 100.0

    fun formattedSignedAmount(): String {
        val prefix = if (isCreditToCompany) "+₹" else "-₹"
        // Locale.US fixes the decimal point and %.2f rounds to two places, so a 12345-paise credit
        // prints +₹123.45.
        return String.format(Locale.US, "%s%.2f", prefix, amountInr)
    }
}
