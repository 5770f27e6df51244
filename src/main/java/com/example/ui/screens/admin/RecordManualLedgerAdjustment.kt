package com.example.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.example.data.repository.SharedOrderRepository

/**
 * Records a manual credit or debit against the ledger (amount given in paise, sent in rupees)
 * and reports the new entry id (or the failure message) in the admin action banner.
 */
internal suspend fun recordManualLedgerAdjustment(
    repository: SharedOrderRepository,
    amountPaise: Long,
    isCredit: Boolean,
    reason: String,
    adminToken: String,
    adminActionBanner: MutableState<String>
) {
    // The repository takes rupees as a Double, so 12345 paise is sent as 123.45.
    val amountRupees = amountPaise.toDouble() / 100.0

    val txResult = repository.recordAdminManualLedgerAdjustment(
        amountInr = amountRupees,
        isCreditToCompany = isCredit,
        reason = reason,
        adminToken = adminToken
    )

    // The banner shows the entry id returned by the backend, not a locally made one.
    txResult.onSuccess { newTx ->
        adminActionBanner.value =
            "✓ Audited Manual Ledger Adjustment (${newTx.entryId}) recorded by Jordan Avery!"
    }
    // An error without a message still gets a fixed fallback banner text.
    txResult.onFailure { err ->
        adminActionBanner.value = err.message ?: "Manual adjustment failed"
    }
}
