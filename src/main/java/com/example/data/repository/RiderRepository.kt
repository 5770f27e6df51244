package com.example.data.repository

import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.model.DeliveryProof
import com.example.data.model.OrderProofRegistry
import com.example.data.model.PickupProof
import com.example.data.network.QuickDeliveryApi
import com.example.data.network.QuickDeliveryProofBackendService
import com.example.data.network.UploadDeliveryProofRequest
import com.example.data.network.UploadPickupProofRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rider-side repository that submits pickup and delivery proofs (photos, signatures and OTPs)
 * through [QuickDeliveryApi], saves the returned proofs in [OrderProofRegistry] and verifies
 * the OTP against the shared order repository.
 */
class RiderRepository(
    private val sharedOrderRepository: SharedOrderRepository? = null,
    private val api: QuickDeliveryApi = QuickDeliveryProofBackendService
) {

    /**
     * Uploads the pickup package photo and sender digital signature.
     */
    suspend fun completePickupWithProof(
        orderId: String,
        riderId: String,
        riderName: String,
        enteredOtp: String,
        packagePhotoUrl: String,
        packagePhotoSummary: String = "Live Camera Package Photo Verified",
        senderName: String,
        senderSignatureSvg: String,
        latitude: Double = 12.9716,
        longitude: Double = 77.5946
    ): Result<PickupProof> {
        // 1. Upload the proof to the backend API
        val currentTimestamp = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date())
        
        // The timestamp uses the device's default time zone and a 12-hour clock with an AM/PM
        // marker. Locale.US keeps month names and the marker in English whatever the device locale
        // is.
        val request = UploadPickupProofRequest(
            orderId = orderId,
            riderId = riderId,
            riderName = riderName,
            packagePhotoUrl = packagePhotoUrl,
            packagePhotoSummary = packagePhotoSummary,
            senderName = senderName,
            senderSignatureSvg = senderSignatureSvg,
            verifiedOtp = enteredOtp,
            latitude = latitude,
            longitude = longitude,
            capturedAt = currentTimestamp
        )

        // The backend keeps the proof it accepts; the one held before is put back if the OTP check fails.
        val earlierProof = OrderProofRegistry.getPickupProof(orderId)
        val response = api.uploadPickupProof(orderId, request)
        val apiResp = response.body()
        // This fails on a non-2xx status, a missing body, success set to false, or no proof
        // returned. The message comes from the body when there is one.
        if (!response.isSuccessful || apiResp == null || !apiResp.success || apiResp.pickupProof == null) {
            return Result.failure(IllegalArgumentException(apiResp?.message ?: "Failed to upload pickup proof and digital signature."))
        }

        // This is non-null because the check above returned otherwise.
        val proof = apiResp.pickupProof
        // 2. Save the returned proof in the proof registry
        OrderProofRegistry.savePickupProof(proof)

        // 3. Verify the pickup OTP against the shared order repository
        sharedOrderRepository?.let { repo ->
            val verifyResult = repo.verifyPickupOtpByRider(orderId, enteredOtp, riderId)
            // This check runs only when a shared repository was given. Without one, the backend
            // response alone decides the result. The return inside let exits the whole function.
            if (verifyResult.isFailure) {
                earlierProof?.let { OrderProofRegistry.savePickupProof(it) } ?: OrderProofRegistry.removePickupProof(orderId)
                return Result.failure(verifyResult.exceptionOrNull() ?: IllegalStateException("Pickup OTP verification failed."))
            }
        }

        return Result.success(proof)
    }

    /**
     * Uploads the delivery drop photo and recipient digital signature.
     */
    suspend fun completeDeliveryWithProof(
        orderId: String,
        riderId: String,
        riderName: String,
        enteredOtp: String,
        deliveryPhotoUrl: String,
        deliveryPhotoSummary: String = "Live Camera Drop Photo Verified",
        recipientName: String,
        recipientSignatureSvg: String,
        codAmountCollectedInr: Double = 0.0,
        latitude: Double = 12.9352,
        longitude: Double = 77.6245
    ): Result<DeliveryProof> {
        // 1. Upload the proof to the backend API
        val currentTimestamp = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date())
        
        // The timestamp and locale rules are the same as for pickup. codAmountCollectedInr
        // defaults to 0.0.
        val request = UploadDeliveryProofRequest(
            orderId = orderId,
            riderId = riderId,
            riderName = riderName,
            deliveryPhotoUrl = deliveryPhotoUrl,
            deliveryPhotoSummary = deliveryPhotoSummary,
            recipientName = recipientName,
            recipientSignatureSvg = recipientSignatureSvg,
            verifiedOtp = enteredOtp,
            codAmountCollectedInr = codAmountCollectedInr,
            latitude = latitude,
            longitude = longitude,
            capturedAt = currentTimestamp
        )

        // As for pickup, the proof held before the upload is put back if the OTP check fails.
        val earlierProof = OrderProofRegistry.getDeliveryProof(orderId)
        val response = api.uploadDeliveryProof(orderId, request)
        val apiResp = response.body()
        if (!response.isSuccessful || apiResp == null || !apiResp.success || apiResp.deliveryProof == null) {
            return Result.failure(IllegalArgumentException(apiResp?.message ?: "Failed to upload delivery proof and digital signature."))
        }

        val proof = apiResp.deliveryProof
        // 2. Save the returned proof in the proof registry
        OrderProofRegistry.saveDeliveryProof(proof)

        // 3. Seal the order for sync, then verify the delivery OTP against the shared order repository
        sharedOrderRepository?.let { repo ->
            MultiPhoneLiveSyncManager.ensureOrderSealedForRepository(repo, orderId)
            // Sealing always runs before verification, so the order is sealed even when the OTP is
            // rejected.
            val verifyResult = repo.verifyDeliveryOtpByRider(orderId, enteredOtp, riderId)
            if (verifyResult.isFailure) {
                earlierProof?.let { OrderProofRegistry.saveDeliveryProof(it) } ?: OrderProofRegistry.removeDeliveryProof(orderId)
                return Result.failure(verifyResult.exceptionOrNull() ?: IllegalStateException("Delivery OTP verification failed."))
            }
        }

        return Result.success(proof)
    }

    companion object {
        /**
         * Volatile lets a thread outside the lock see the published instance.
         */
        @Volatile
        private var instance: RiderRepository? = null

        /**
         * sharedOrderRepository is used only when the first instance is created. Later calls
         * return that instance and ignore the argument.
         */
        fun getInstance(sharedOrderRepository: SharedOrderRepository? = null): RiderRepository {
            return instance ?: synchronized(this) {
                // The second null check stops two threads that both passed the first check from
                // each creating an instance.
                instance ?: RiderRepository(sharedOrderRepository = sharedOrderRepository).also { instance = it }
            }
        }
    }
}
