/*
 * Immutable ledger entry that stores its amount in paise and derives the rupee value and signed
 * text on read; its timestamp defaults to the creation time.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Core Wallet Transaction Ledger Entry Model
 */
data class WalletTransaction(
    val transactionId: String,
    val accountId: String,
    val accountRole: WalletAccountRole,
    val type: WalletTransactionType,
    val title: String,
    val subtitle: String,
    val amountPaise: Long,
    val isCredit: Boolean = type.isCreditDefault,
    val orderId: String? = null,
    val balanceAfterPaise: Long = 0L,
    val commissionDebtAfterPaise: Long = 0L,
    val paymentStatus: WalletTransactionStatus = WalletTransactionStatus.VERIFIED,
    val gatewayReferenceId: String? = null,
    val timestamp: String = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date())
) {
    /**
     * Recomputed on each read, so 12345 paise gives 123.45.
     */
    val amountInr: Double get() = amountPaise / 100.0
    
    fun formattedAmount(): String {
        val sign = if (isCredit) "+₹" else "-₹"
        // The sign follows isCredit, not the amount, and Locale.US keeps a dot as the decimal
        // separator, so a 12345 paise debit gives -₹123.45.
        return String.format(Locale.US, "%s%.2f", sign, amountInr)
    }
}
