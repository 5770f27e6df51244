package com.example.data.cloud

import android.content.Context
import com.example.security.QuickDeliverySecurityGuard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

object QuickDeliveryOperationsManager {
    private val lock = Any()

    private val _b2bAccounts = MutableStateFlow<List<B2bDukaanAccountRecord>>(emptyList())

    fun registerOrUpdateB2bDukaanRequest(
        context: Context,
        shopName: String,
        ownerName: String,
        ownerPhone: String,
        gstin: String,
        pickupAddress: String
    ): B2bDukaanAccountRecord {
        ensureLoaded(context)
        val cleanPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(ownerPhone).ifBlank { "9876543210" }
        val cleanShop = QuickDeliverySecurityGuard.sanitizeText(shopName, 100).ifBlank { "Local Dukaan Partner" }
        val cleanOwner = QuickDeliverySecurityGuard.sanitizeText(ownerName, 80).ifBlank { "Store Owner" }
        val cleanGstin = gstin.trim().uppercase().replace(Regex("[^A-Z0-9\\-]"), "").ifBlank { "URD" }.take(20)
        val cleanAddr = QuickDeliverySecurityGuard.sanitizeText(pickupAddress, 300).ifBlank { "Main Market Road" }
        
        val now = System.currentTimeMillis()
        val accountId = "B2B-${cleanPhone.takeLast(4)}-${(now % 10000).toString().padStart(4, '0')}"
        
        // An existing account is matched by the owner's phone number
        val existing = _b2bAccounts.value.find { it.ownerPhone == cleanPhone }
        val updated = if (existing != null) {
            existing.copy(
                shopName = cleanShop,
                ownerName = cleanOwner,
                gstin = cleanGstin,
                pickupAddress = cleanAddr,
                updatedAtEpochMs = now
            )
        } else {
            B2bDukaanAccountRecord(
                accountId = accountId,
                shopName = cleanShop,
                ownerName = cleanOwner,
                ownerPhone = cleanPhone,
                gstin = cleanGstin,
                pickupAddress = cleanAddr,
                status = B2bDukaanStatus.PENDING_ADMIN_APPROVAL,
                approvedCreditLimitInr = 0,
                usedCreditInr = 0.0,
                totalBilledOrders = 0,
                gstInvoiceNumber = "INV-B2B-${SimpleDateFormat("yyyyMM", Locale.US).format(Date(now))}-${cleanPhone.takeLast(4)}",
                updatedAtEpochMs = now
            )
        }
        
        synchronized(lock) {
            _b2bAccounts.value = (listOf(updated) + _b2bAccounts.value.filter { it.accountId != updated.accountId })
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return updated
    }

    fun approveOrManageB2bAccountByAdmin(
        context: Context,
        accountId: String,
        newStatus: B2bDukaanStatus,
        creditLimitInr: Int,
        settleMonthlyBill: Boolean = false
    ): B2bDukaanAccountRecord? {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        val settlementLabel = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date(now))
        
        var updatedAccount: B2bDukaanAccountRecord? = null
        synchronized(lock) {
            _b2bAccounts.value = _b2bAccounts.value.map { acct ->
                if (acct.accountId == accountId) {
                    updatedAccount = acct.copy(
                        status = newStatus,
                        approvedCreditLimitInr = creditLimitInr.coerceIn(0, 1_000_000),
                        usedCreditInr = if (settleMonthlyBill) 0.0 else acct.usedCreditInr,
                        gstInvoiceNumber = if (settleMonthlyBill) "INV-B2B-${SimpleDateFormat("yyyyMM", Locale.US).format(Date(now))}-${(now % 10000).toString().padStart(4, '0')}" else acct.gstInvoiceNumber,
                        lastSettledLabel = if (settleMonthlyBill) "Paid $settlementLabel" else acct.lastSettledLabel,
                        updatedAtEpochMs = now
                    )
                    updatedAccount!!
                } else acct
            }
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return updatedAccount
    }

    fun chargeOrderToB2bPostpaid(
        context: Context,
        accountId: String,
        amountInr: Double
    ): Result<B2bDukaanAccountRecord> {
        ensureLoaded(context)
        if (amountInr <= 0.0) return Result.failure(IllegalArgumentException("Amount must be positive"))
        
        synchronized(lock) {
            val acct = _b2bAccounts.value.find { it.accountId == accountId }
                ?: return Result.failure(IllegalStateException("B2B Dukaan account not found."))
                
            if (acct.status != B2bDukaanStatus.APPROVED) {
                return Result.failure(IllegalStateException("B2B account is awaiting Admin approval."))
            }
            
            if ((acct.usedCreditInr + amountInr) > acct.approvedCreditLimitInr) {
                return Result.failure(IllegalStateException("Monthly credit limit ₹${acct.approvedCreditLimitInr} exceeded."))
            }
            
            val updated = acct.copy(
                usedCreditInr = acct.usedCreditInr + amountInr,
                totalBilledOrders = acct.totalBilledOrders + 1,
                updatedAtEpochMs = System.currentTimeMillis()
            )
            _b2bAccounts.value = _b2bAccounts.value.map { if (it.accountId == accountId) updated else it }
            persist(context)
            MultiPhoneLiveSyncManager.triggerImmediateSync(context)
            return Result.success(updated)
        }
    }

    fun mergeB2bAccountsFromCloud(context: Context, cloudList: List<CloudB2bDukaanAccount>) {
        if (cloudList.isEmpty()) return
        ensureLoaded(context)
        var merged = false
        synchronized(lock) {
            val localMap = _b2bAccounts.value.associateBy { it.accountId }.toMutableMap()
            for (c in cloudList) {
                val lastSettledStr = c.lastSettledEpochMs?.let { "Paid ${SimpleDateFormat("dd MMM", Locale.US).format(Date(it))}" } ?: ""
                val cloudRecord = B2bDukaanAccountRecord(
                    accountId = c.accountId,
                    shopName = c.shopName,
                    ownerName = c.ownerName,
                    ownerPhone = c.ownerPhone,
                    gstin = c.gstin,
                    pickupAddress = c.pickupAddress,
                    status = B2bDukaanStatus.fromString(c.status),
                    approvedCreditLimitInr = c.approvedCreditLimitInr,
                    usedCreditInr = c.usedCreditPaise / 100.0,
                    totalBilledOrders = c.totalBilledOrders,
                    gstInvoiceNumber = c.gstInvoiceNumber,
                    lastSettledLabel = lastSettledStr,
                    updatedAtEpochMs = c.updatedAt?.toDate()?.time ?: System.currentTimeMillis()
                )
                // The cloud copy wins unless the local one is strictly newer
                val local = localMap[cloudRecord.accountId]
                if (local == null || cloudRecord.updatedAtEpochMs >= local.updatedAtEpochMs) {
                    localMap[cloudRecord.accountId] = cloudRecord
                    merged = true
                }
            }
            if (merged) {
                _b2bAccounts.value = localMap.values.sortedByDescending { it.updatedAtEpochMs }
                persist(context)
            }
        }
    }

    fun buildB2bConsolidatedGstInvoiceText(account: B2bDukaanAccountRecord): String {
        val base = account.usedCreditInr.coerceAtLeast(0.0)
        val taxable = base / 1.18
        val cgst = (base - taxable) / 2.0
        val sgst = (base - taxable) / 2.0
        return buildString {
            append("=== QUICK DELIVERY LOGISTICS • CONSOLIDATED B2B TAX INVOICE ===\n")
            append("Invoice No: ${account.gstInvoiceNumber} | HSN/SAC: 996812 (Courier Services)\n")
            append("B2B Account: ${account.shopName} (${account.accountId})\n")
            append("GSTIN / URD: ${account.gstin} | Owner: ${account.ownerName} (${account.ownerPhone})\n")
            append("Pickup Hub: ${account.pickupAddress}\n")
            append("------------------------------------------------------------\n")
            append("Billed Orders This Cycle : ${account.totalBilledOrders}\n")
            append("Approved Credit Limit    : ₹${account.approvedCreditLimitInr}\n")
            append(String.format(Locale.US, "Taxable Value            : ₹%.2f\n", taxable))
            append(String.format(Locale.US, "CGST @ 9%%                : ₹%.2f\n", cgst))
            append(String.format(Locale.US, "SGST @ 9%%                : ₹%.2f\n", sgst))
            append(String.format(Locale.US, "TOTAL POSTPAID DUE       : ₹%.2f\n", base))
            if (!account.lastSettledLabel.isBlank()) {
                append("Last Settlement          : ${account.lastSettledLabel}\n")
            }
            append("Billing & Support        : courier-billing.example | support@courier-billing.example\n")
            append("============================================================\n")
        }
    }
}
