package com.example.ui.components

import android.content.Context
import com.example.data.cloud.B2bDukaanAccountRecord
import com.example.data.cloud.CloudB2bDukaanAccount
import com.example.data.cloud.QuickDeliveryCloudRepository

/**
 * Approves with the caller's limit, not the record's stored one; resetUsedCreditToZero is left at its
 * default.
 */
internal suspend fun approveB2bAccountWithLimit(context: Context, record: B2bDukaanAccountRecord, limit: Int) {
    // Failures are caught and dropped, so the caller cannot tell whether approval happened.
    runCatching {
        QuickDeliveryCloudRepository(context).approveOrUpdateB2bAccountByAdmin(
            accountId = record.accountId,
            status = "APPROVED",
            approvedCreditLimitInr = limit
        )
    }
}

/**
 * Reuses the record's existing credit limit and also marks payment as verified, resetting the used credit to zero.
 */
internal suspend fun approveB2bAccountWithCreditLimit(context: Context, record: B2bDukaanAccountRecord) {
    runCatching {
        QuickDeliveryCloudRepository(context).approveOrUpdateB2bAccountByAdmin(
            accountId = record.accountId,
            status = "APPROVED",
            approvedCreditLimitInr = record.approvedCreditLimitInr,
            resetUsedCreditToZero = true
        )
    }.getOrThrow()
}

/**
 * Copies only shop, owner and GST fields from the record.
 */
internal suspend fun requestCustomerB2bDukaanAccount(context: Context, rec: B2bDukaanAccountRecord) {
    runCatching {
        QuickDeliveryCloudRepository(context).createB2bAccountRequest(
            CloudB2bDukaanAccount(
                accountId = rec.accountId,
                shopName = rec.shopName,
                ownerName = rec.ownerName,
                ownerPhone = rec.ownerPhone,
                gstin = rec.gstin,
                pickupAddress = rec.pickupAddress,
                gstInvoiceNumber = rec.gstInvoiceNumber
            )
        )
    }.getOrThrow()
}
