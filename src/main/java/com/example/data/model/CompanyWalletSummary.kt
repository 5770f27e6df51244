package com.example.data.model

import java.util.Locale

/**
 * Amounts are whole paise (1/100 rupee), so sums stay exact; a default instance is an all-zero
 * summary.
 */
data class CompanyWalletSummary(
    val verifiedAvailableFundsPaise: Long = 0L, // Verified funds available to the company
    val pendingGatewaySettlementPaise: Long = 0L, // Funds paid by customers online but held by Gateway
    val settledInBankPaise: Long = 0L, // Funds settled into company bank account
    
    val totalEarnedCommissionPaise: Long = 0L, // Lifetime commission earned
    val outstandingRiderCommissionReceivablePaise: Long = 0L, // Outstanding commission receivable from riders
    val totalRiderCommissionRepaidPaise: Long = 0L, // Commission repaid by riders
    
    val totalGatewayCustomerCollectionsPaise: Long = 0L, // Total online payments received from customers
    val totalGatewayFeesPaise: Long = 0L, // Total gateway fees
    val totalRefundsPaise: Long = 0L, // Customer refunds
    val totalManualAdjustmentsPaise: Long = 0L, // Manual ledger adjustments
    
    val registeredBankAccount: String = "HDFC-XXXX-8821 (IFSC: HDFC0001234)",
    val gatewayProviderName: String = "Razorpay India Gateway",
    val gatewayEnvironmentMode: GatewayEnvironmentMode = GatewayEnvironmentMode.TEST_SANDBOX
) {
    /**
     * Uses only its argument, not the fields; e.g. 150050 gives ₹1500.50, and -500 gives ₹-5.00.
     */
    fun formatPaise(paise: Long): String {
        return String.format(Locale.US, "₹%.2f", paise / 100.0)
    }
}
