/*
 * Checks rider-submitted pickup and delivery proofs, rejects a submission that lacks a photo, a
 * name or a signature, and stores accepted proofs in OrderProofRegistry. Both upload methods
 * follow the same path: they normalize the inputs, then run three checks in a fixed order (photo,
 * name, signature) and return at the first one that fails. Only when all three pass do they build
 * a proof, save it to the registry and return it with status PICKED_UP or DELIVERED. The object
 * holds no state of its own; its only side effect is the registry write.
 */
package com.example.data.network

import com.example.data.model.DeliveryProof
import com.example.data.model.OrderProofRegistry
import com.example.data.model.PickupProof
import com.example.security.QuickDeliverySecurityGuard
import retrofit2.Response

object QuickDeliveryProofBackendService : QuickDeliveryApi {

    /**
     * Every outcome, including a rejection, comes back as Response.success, so isSuccessful is
     * always true and callers must read the body's success and status fields to tell the cases
     * apart.
     */
    override suspend fun uploadPickupProof(
        orderId: String,
        request: UploadPickupProofRequest
    ): Response<UploadPickupProofResponse> {
        // The path orderId takes precedence, and request.orderId is used only when it is empty or
        // whitespace; for example, "" with request "ORD-1" sanitizes "ORD-1".
        val cleanOrderId = QuickDeliverySecurityGuard.sanitizeIdentifier(orderId.ifBlank { request.orderId }, maxLength = 64)
        val cleanSenderName = QuickDeliverySecurityGuard.sanitizeText(request.senderName, maxLength = 80)
        // Trimming makes a whitespace-only URL count as blank in the photo check; the URL is not
        // otherwise validated.
        val cleanPhotoUrl = request.packagePhotoUrl.trim()
        // Trimming first lets stray whitespace around the markup pass the substring check and stay
        // out of the stored proof.
        val cleanSignatureSvg = request.senderSignatureSvg.trim()

        // Validation 1: Mandatory Package Photo
        if (cleanPhotoUrl.isBlank()) {
            return Response.success(
                UploadPickupProofResponse(
                    success = false,
                    orderId = cleanOrderId,
                    status = "PHOTO_REQUIRED",
                    message = "Mandatory live camera package photo is required before confirming pickup."
                )
            )
        }

        // Validation 2: Mandatory Sender Name
        if (cleanSenderName.isBlank()) {
            return Response.success(
                UploadPickupProofResponse(
                    success = false,
                    orderId = cleanOrderId,
                    status = "SENDER_NAME_REQUIRED",
                    message = "Sender Name is required for pickup proof verification."
                )
            )
        }

        // Validation 3: Mandatory Digital Signature SVG path string
        if (!cleanSignatureSvg.contains("<svg") || !cleanSignatureSvg.contains("<path")) {
            // This branch is reached when either case-sensitive substring is missing, so "<SVG>"
            // or an svg with only a <circle> is rejected, while any text containing both strings
            // passes.
            return Response.success(
                UploadPickupProofResponse(
                    success = false,
                    orderId = cleanOrderId,
                    status = "SIGNATURE_REQUIRED",
                    message = "Sender finger-drawn Digital Signature is required before confirming pickup."
                )
            )
        }

        // The proof is built only after all three checks pass. Blank sanitized rider names and
        // summaries fall back to fixed defaults, and riderId, coordinates and capturedAt are
        // copied unchanged.
        val savedProof = PickupProof(
            orderId = cleanOrderId,
            riderId = request.riderId,
            riderName = QuickDeliverySecurityGuard.sanitizeText(request.riderName, maxLength = 80).ifBlank { "Rider Partner" },
            packagePhotoUrl = cleanPhotoUrl,
            packagePhotoSummary = QuickDeliverySecurityGuard.sanitizeText(request.packagePhotoSummary, maxLength = 160).ifBlank { "Live Camera Package Photo Verified" },
            senderName = cleanSenderName,
            senderSignatureSvg = cleanSignatureSvg,
            verifiedOtp = request.verifiedOtp.trim(),
            latitude = request.latitude,
            longitude = request.longitude,
            capturedAt = request.capturedAt
        )
        // The proof is saved before the response is built, so an exception from the registry
        // propagates to the caller and no response is returned.
        OrderProofRegistry.savePickupProof(savedProof)

        // The response carries the same savedProof instance that was handed to the registry.
        return Response.success(
            UploadPickupProofResponse(
                success = true,
                orderId = cleanOrderId,
                status = "PICKED_UP",
                pickupProof = savedProof,
                message = "Pickup proof verified: Camera photo & Digital Signature by $cleanSenderName saved."
            )
        )
    }

    /**
     * Mirrors uploadPickupProof, checking the photo, then the recipient name, then the signature,
     * in that order.
     */
    override suspend fun uploadDeliveryProof(
        orderId: String,
        request: UploadDeliveryProofRequest
    ): Response<UploadDeliveryProofResponse> {
        // Falls back to request.orderId only when the path orderId is blank, as in the pickup
        // flow.
        val cleanOrderId = QuickDeliverySecurityGuard.sanitizeIdentifier(orderId.ifBlank { request.orderId }, maxLength = 64)
        val cleanRecipientName = QuickDeliverySecurityGuard.sanitizeText(request.recipientName, maxLength = 80)
        val cleanPhotoUrl = request.deliveryPhotoUrl.trim()
        val cleanSignatureSvg = request.recipientSignatureSvg.trim()

        // Validation 1: Mandatory Drop Photo
        if (cleanPhotoUrl.isBlank()) {
            return Response.success(
                UploadDeliveryProofResponse(
                    success = false,
                    orderId = cleanOrderId,
                    status = "PHOTO_REQUIRED",
                    message = "Mandatory live camera drop photo is required before confirming delivery."
                )
            )
        }

        // Validation 2: Mandatory Recipient Name
        if (cleanRecipientName.isBlank()) {
            return Response.success(
                UploadDeliveryProofResponse(
                    success = false,
                    orderId = cleanOrderId,
                    status = "RECIPIENT_NAME_REQUIRED",
                    message = "Receiver Name is required for delivery proof verification."
                )
            )
        }

        // Validation 3: Mandatory Digital Signature SVG path string
        if (!cleanSignatureSvg.contains("<svg") || !cleanSignatureSvg.contains("<path")) {
            return Response.success(
                UploadDeliveryProofResponse(
                    success = false,
                    orderId = cleanOrderId,
                    status = "SIGNATURE_REQUIRED",
                    message = "Recipient finger-drawn Digital Signature is required before confirming delivery."
                )
            )
        }

        // codAmountCollectedInr is copied as given, with no range or sign check.
        val savedProof = DeliveryProof(
            orderId = cleanOrderId,
            riderId = request.riderId,
            riderName = QuickDeliverySecurityGuard.sanitizeText(request.riderName, maxLength = 80).ifBlank { "Rider Partner" },
            deliveryPhotoUrl = cleanPhotoUrl,
            deliveryPhotoSummary = QuickDeliverySecurityGuard.sanitizeText(request.deliveryPhotoSummary, maxLength = 160).ifBlank { "Live Camera Drop Photo Verified" },
            recipientName = cleanRecipientName,
            recipientSignatureSvg = cleanSignatureSvg,
            verifiedOtp = request.verifiedOtp.trim(),
            codAmountCollectedInr = request.codAmountCollectedInr,
            latitude = request.latitude,
            longitude = request.longitude,
            capturedAt = request.capturedAt
        )
        // Saving happens only on the all-checks-passed path, so a rejected delivery never reaches
        // the registry.
        OrderProofRegistry.saveDeliveryProof(savedProof)

        return Response.success(
            UploadDeliveryProofResponse(
                success = true,
                orderId = cleanOrderId,
                status = "DELIVERED",
                deliveryProof = savedProof,
                message = "Delivery proof verified: Camera photo & Digital Signature by $cleanRecipientName saved."
            )
        )
    }
}
