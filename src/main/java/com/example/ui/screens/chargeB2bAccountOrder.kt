/*
 * Bills a B2B postpaid account for an order total that already includes the tip.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.cloud.B2bDukaanAccountRecord
import com.example.data.cloud.QuickDeliveryCloudRepository

import kotlin.math.round

suspend fun chargeB2bAccountOrder(
    context: Context,
    record: B2bDukaanAccountRecord,
    totalWithTipInr: Double
) {
    // Any exception from building the repository or from the charge is caught and discarded here,
    // and the function returns normally.
    runCatching {
        val repository = QuickDeliveryCloudRepository(context)
        // Amount is sent in paise.
        repository.chargeB2bPostpaidOrder(
            record.accountId,
            round(totalWithTipInr * 100.0).toLong()
        )
    }
}
