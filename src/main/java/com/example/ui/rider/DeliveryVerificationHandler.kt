/*
 * Verifies the drop of an order at the receiver. The invoked function checks the OTP and signature
 * input, asks the repository to verify the drop, records a delivery proof and triggers a sync,
 * then checks the rider's wallet against two negative limits. Every outcome is reported through
 * the shared isErrorBanner and statusMessage states, and an input check that fails returns before
 * any repository call. The wallet checks call updateRiderProfileState, which writes a changed copy
 * of the current rider back into the riders list.
 */
package com.example.ui.rider

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.CustomerOrder
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository

/**
 * Delivery / drop verification handler — checks the Drop OTP and e-Signature,
 * saves delivery proof, and applies wallet balance thresholds after delivery.
 */
class DeliveryVerificationHandler(
    private val order: CustomerOrder,
    private val repository: SharedOrderRepository,
    private val isErrorBanner: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>,
    private val currentRider: RiderProfile?,
    private val orderPhotoProofMap: SnapshotStateMap<String, String>,
    private val context: Context,
    private val totalLiveTipsInr: Int,
    private val riderDisplayName: MutableState<String>,
    private val hasOngoingActiveOrder: Boolean,
    private val riders: State<List<RiderProfile>>,
    private val showSuspendedDialog: MutableState<Boolean>,
    private val showAutoOfflineAlert: MutableState<Boolean>,
) : (String, String, String) -> Unit {
    override fun invoke(enteredOtp: String, receiverName: String, signatureSvg: String) {
        com.example.security.OrderAlertSoundManager.stopOrderAlert()
        val isPrepaid = order.paymentMethod != com.example.data.model.CustomerPaymentMethod.CASH_ON_DELIVERY
        // For prepaid orders the rider types the OTP, so every non-digit is dropped, e.g. "12 3-4"
        // becomes "1234"; for cash on delivery the order's own deliveryOtp is used and the typed
        // text is ignored.
        val otpToVerify = if (isPrepaid) enteredOtp.filter { it.isDigit() }.trim() else order.deliveryOtp
        // Only a length under four is rejected, so longer digit strings go to the repository as
        // they are; cash orders skip this check.
        if (isPrepaid && otpToVerify.length < 4) {
            isErrorBanner.value = true
            statusMessage.value = "Enter the 4-digit Drop OTP from receiver."
            return
        }
        // The signature is required for both payment methods and is checked after the OTP, so an
        // OTP error is shown first.
        if (signatureSvg.isBlank()) {
            isErrorBanner.value = true
            statusMessage.value = "Customer Drop Digital Signature is required."
            return
        }

        // Runs before the drop is verified, with the same repository and order id.
        com.example.data.cloud.MultiPhoneLiveSyncManager.ensureOrderSealedForRepository(
            repository,
            order.orderId
        )
        val dropResult = repository.verifyDeliveryOtpByRider(order.orderId, otpToVerify, order.assignedRiderId)
        if (dropResult.isSuccess) {
            // Timestamp uses the device time zone with US month names: two-digit day, short month,
            // year, then 12-hour time with AM or PM.
            val sdfTimeStr = java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a", java.util.Locale.US).format(java.util.Date())
            
            // totalAmount is a display string, so the rupee sign and commas are removed before
            // parsing, e.g. "₹1,250.50" gives 1250.5; anything unparseable gives 0.0. The value is
            // recorded only for cash on delivery.
            val orderRawAmount = order.totalAmount.replace("₹", "").replace(",", "").trim().toDoubleOrNull() ?: 0.0

            // Photo fields fall back to fixed markers when no photo is stored for this order; the
            // recipient name falls back to the drop contact, then to the customer name.
            com.example.data.model.OrderProofRegistry.saveDeliveryProof(
                com.example.data.model.DeliveryProof(
                    orderId = order.orderId,
                    riderId = order.assignedRiderId ?: currentRider?.riderId.orEmpty(),
                    riderName = order.assignedRiderName ?: riderDisplayName.value,
                    deliveryPhotoUrl = orderPhotoProofMap[order.orderId] ?: "delivery_verified",
                    deliveryPhotoSummary = orderPhotoProofMap[order.orderId] ?: "Drop Verified & Customer e-Signed",
                    recipientName = receiverName.ifBlank { order.dropAddress.contactName.ifBlank { order.customerName } },
                    recipientSignatureSvg = signatureSvg,
                    verifiedOtp = otpToVerify,
                    codAmountCollectedInr = if (isPrepaid) 0.0 else orderRawAmount,
                    latitude = order.dropAddress.lat,
                    longitude = order.dropAddress.lng,
                    capturedAt = sdfTimeStr
                )
            )
            // Cleared here so that only the wallet checks below can turn the banner into an error
            // again.
            isErrorBanner.value = false
            com.example.data.cloud.MultiPhoneLiveSyncManager.triggerImmediateSync(context)
            // Passes a copy marked DELIVERED; the handler's own order object keeps its earlier
            // status.
            com.example.ui.components.MotivationAndPromoManager.notifySuccessfulDeliveryMotivationForBoth(order.copy(orderStatus = com.example.data.model.OrderStatus.DELIVERED))

            // Evaluate immediate wallet drops straight post-ride
            val postDeliveryBalance = (currentRider?.walletBalanceInr ?: 0.0) + totalLiveTipsInr
            // Tested first because any balance at or below -200 also meets the -150 limit, e.g.
            // -250 suspends rather than just going offline.
            if (postDeliveryBalance <= -200.0) {
                updateRiderProfileState(currentRider, hasOngoingActiveOrder, repository, riders, isOnline = false, status = "SUSPENDED")
                showSuspendedDialog.value = true
                isErrorBanner.value = true
            } else if (postDeliveryBalance <= -150.0) {
                // The rider only goes offline here; the account status stays ACTIVE.
                updateRiderProfileState(currentRider, hasOngoingActiveOrder, repository, riders, isOnline = false, status = "ACTIVE")
                showAutoOfflineAlert.value = true
                isErrorBanner.value = true
            }

            // Set in every success case, including when a wallet limit was hit and the banner is
            // in error style.
            statusMessage.value = "✅ Drop Signature Saved! Tap 'Order Delivered' below to finish and move to History."
        }
        // Only a failed result has an exception; its message replaces the status text.
        dropResult.exceptionOrNull()?.let {
            isErrorBanner.value = true
            statusMessage.value = it.message
        }
    }
}

/**
 * Sets the current rider's online flag and account status after a delivery and saves the whole
 * riders list with that one entry replaced. Without a current rider nothing changes.
 */
private fun updateRiderProfileState(
    currentRider: RiderProfile?,
    hasOngoingActiveOrder: Boolean,
    repository: SharedOrderRepository,
    riders: State<List<RiderProfile>>,
    isOnline: Boolean,
    status: String
) {
    val rider = currentRider ?: return
    val updatedRider = rider.copy(isOnline = isOnline, accountStatus = status)
    // Entries are matched by riderId; if none matches, the list is saved unchanged.
    AutomatedFairRiderAssignmentEngine.updateRepositoryRidersList(
        repository,
        riders.value.map { if (it.riderId == updatedRider.riderId) updatedRider else it }
    )
}
