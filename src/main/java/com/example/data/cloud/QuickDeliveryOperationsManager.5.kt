package com.example.data.cloud

import android.content.Context
import com.example.data.repository.SharedOrderRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

object QuickDeliveryOperationsManager {

    private val lock = Any()

    private var activeCustomerAccountKey: String = ""

    private val claimedReferralCodes = mutableSetOf<String>()
    private val creditedDisputeIds = mutableSetOf<String>()

    private val _customerWalletBonusInr = MutableStateFlow(0)
    private val _codSettlements = MutableStateFlow<List<RiderCodSettlementRecord>>(emptyList())
    private val _disputeRecords = MutableStateFlow<List<OrderDisputeRefundRecord>>(emptyList())
    private val _riderDocExpiries = MutableStateFlow<Map<String, RiderDocExpiryRecord>>(emptyMap())

    fun markCodSettledByAdmin(
        context: Context,
        riderId: String,
        riderName: String,
        riderPhone: String,
        amountInr: Double,
        referenceUtr: String
    ): RiderCodSettlementRecord? {
        ensureLoaded(context)
        if (amountInr <= 0.0) return null
        val now = System.currentTimeMillis()
        val label = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(now))
        val record = RiderCodSettlementRecord(
            settlementId = "COD-${(now % 100000).toString().padStart(5, '0')}",
            riderId = riderId,
            riderName = riderName.ifBlank { "Rider Partner" },
            riderPhone = riderPhone,
            amountInr = amountInr,
            referenceUtr = referenceUtr.trim().ifBlank { "CASH_DESK_${now % 10000}" },
            label = label,
            timestampMillis = now
        )
        synchronized(lock) {
            _codSettlements.value = listOf(record) + _codSettlements.value
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return record
    }

    fun settledCodAmountForRider(riderId: String): Double =
        _codSettlements.value.filter { it.riderId == riderId }.sumOf { it.amountInr }

    fun submitOrderDispute(
        context: Context,
        orderId: String,
        customerPhone: String,
        customerName: String,
        reason: String,
        photoProofSummary: String = ""
    ): OrderDisputeRefundRecord? {
        ensureLoaded(context)
        if (orderId.isBlank() || reason.isBlank()) return null
        val now = System.currentTimeMillis()
        val label = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(now))
        val record = OrderDisputeRefundRecord(
            disputeId = "DSP-${(now % 100000).toString().padStart(5, '0')}",
            orderId = orderId,
            customerPhone = customerPhone,
            customerName = customerName.ifBlank { "Customer" },
            reason = reason.trim(),
            photoProofSummary = photoProofSummary.trim(),
            status = DisputeStatus.OPEN,
            refundAmountInr = 0.0,
            label = label,
            timestampMillis = now
        )
        synchronized(lock) {
            _disputeRecords.value = listOf(record) + _disputeRecords.value
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return record
    }

    fun processDisputeRefundByAdmin(
        context: Context,
        disputeId: String,
        approveRefund: Boolean,
        refundAmountInr: Double,
        adminNote: String
    ): OrderDisputeRefundRecord? {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        var updatedItem: OrderDisputeRefundRecord? = null
        synchronized(lock) {
            val updated = _disputeRecords.value.map { item ->
                if (item.disputeId == disputeId) {
                    val status = if (approveRefund) DisputeStatus.REFUNDED else DisputeStatus.REJECTED
                    val finalRefund = if (approveRefund) refundAmountInr.coerceAtLeast(10.0) else 0.0
                    val newItem = item.copy(
                        status = status,
                        refundAmountInr = finalRefund,
                        adminNote = adminNote.trim().ifBlank { if (approveRefund) "Instant Wallet Refund Credited" else "Rejected after proof review" },
                        timestampMillis = now
                    )
                    updatedItem = newItem
                    // Credit the wallet once per dispute, and only for the active customer account when one is set
                    if (approveRefund && !creditedDisputeIds.contains(newItem.disputeId)) {
                        if (activeCustomerAccountKey.isBlank()) {
                            creditedDisputeIds.add(newItem.disputeId)
                            _customerWalletBonusInr.value += newItem.refundAmountInr.toInt()
                        } else {
                            val phone = newItem.customerPhone.filter { it.isDigit() }.takeLast(10)
                            if (phone == activeCustomerAccountKey) {
                                creditedDisputeIds.add(newItem.disputeId)
                                _customerWalletBonusInr.value += newItem.refundAmountInr.toInt()
                            }
                        }
                    }
                    newItem
                } else {
                    item
                }
            }
            _disputeRecords.value = updated
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return updatedItem
    }

    fun computeDocExpirySeverity(dateStr: String): DocExpirySeverity {
        val clean = dateStr.trim()
        if (clean.isEmpty()) return DocExpirySeverity.NOT_SET
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        val parsed = runCatching { format.parse(clean) }.getOrNull() ?: return DocExpirySeverity.NOT_SET
        val diffDays = (parsed.time - System.currentTimeMillis()) / (24L * 60L * 60L * 1000L)
        return when {
            diffDays < 0 -> DocExpirySeverity.EXPIRED
            diffDays <= 7 -> DocExpirySeverity.EXPIRING_SOON
            else -> DocExpirySeverity.VALID
        }
    }

    fun upsertRiderDocExpiry(
        context: Context,
        riderId: String,
        riderName: String,
        dlExpiry: String,
        rcExpiry: String,
        insuranceExpiry: String,
        autoHoldOnExpired: Boolean
    ): RiderDocExpiryRecord {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        val prev = _riderDocExpiries.value[riderId]
        val record = RiderDocExpiryRecord(
            riderId = riderId,
            riderName = riderName.ifBlank { prev?.riderName ?: "Rider Partner" },
            dlExpiryDate = dlExpiry.trim(),
            rcExpiryDate = rcExpiry.trim(),
            insuranceExpiryDate = insuranceExpiry.trim(),
            autoHoldOnExpired = autoHoldOnExpired,
            alertSentAtLabel = prev?.alertSentAtLabel ?: "",
            timestampMillis = now
        )
        synchronized(lock) {
            _riderDocExpiries.value = _riderDocExpiries.value + (riderId to record)
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return record
    }

    fun sendDocExpiryAlertByAdmin(
        context: Context,
        riderId: String,
        riderName: String
    ): RiderDocExpiryRecord {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        val label = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(now))
        val current = _riderDocExpiries.value[riderId] ?: RiderDocExpiryRecord(riderId, riderName)
        val next = current.copy(
            alertSentAtLabel = "Alerted $label",
            timestampMillis = now
        )
        synchronized(lock) {
            _riderDocExpiries.value = _riderDocExpiries.value + (riderId to next)
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return next
    }

    fun sendBroadcastFromAdmin(
        context: Context,
        message: String,
        target: String = "ALL",
        repository: SharedOrderRepository? = null
    ) {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        val updated = _remoteFeatureFlags.value.copy(
            broadcastMessage = message.trim(),
            broadcastTarget = target.trim().uppercase().ifBlank { "ALL" },
            broadcastAtMillis = if (message.isBlank()) 0L else now,
            updatedAtMillis = now
        )
        updateRemoteFeatureFlagsFromAdmin(context, updated, repository)
    }

    fun buildPersonalReferralCode(name: String, phone: String): String {
        val cleanName = name.uppercase(Locale.US).filter { it.isLetter() }.take(3).ifBlank { "QD" }
        val lastPhone = phone.filter { it.isDigit() }.takeLast(4).ifBlank { "2026" }
        return "QD$cleanName$lastPhone"
    }

    fun claimReferralBonus(
        context: Context,
        inviteCode: String,
        ownCode: String
    ): Result<Int> {
        ensureLoaded(context)
        val clean = inviteCode.trim().uppercase().filter { it.isLetterOrDigit() }
        if (clean.length < 5) {
            return Result.failure(IllegalArgumentException("Enter a valid referral code (at least 5 characters)."))
        }
        val normalizedOwn = ownCode.trim().uppercase()
        if (clean == normalizedOwn) {
            return Result.failure(IllegalArgumentException("You cannot apply your own referral code."))
        }
        synchronized(lock) {
            if (claimedReferralCodes.contains(clean)) {
                return Result.failure(IllegalArgumentException("Referral code $clean has already been redeemed."))
            }
            val bonus = _remoteFeatureFlags.value.referralBonusInr.coerceIn(10, 500)
            claimedReferralCodes.add(clean)
            _customerWalletBonusInr.value += bonus
            persist(context)
            return Result.success(bonus)
        }
    }

}
