/*
 * Turns a customer order into a Firestore delivery-order document and turns that document back
 * into a map for writing. fromCustomerOrder checks the parcel weight and converts the rupee total
 * into a paise split between commission and rider. It maps the app's enums onto the stored strings
 * and cleans the free text through QuickDeliverySecurityGuard. toWriteMap then builds the field
 * map and sets server timestamps. Every field has a default, so Firestore can build an instance
 * when reading.
 */
package com.example.data.cloud

import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.OrderStatus
import com.example.security.QuickDeliverySecurityGuard
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp
import java.util.UUID
import kotlin.math.roundToLong

/**
 * Stored fields with no matching property are ignored on read. The id comes from the document path
 * and is not stored as a field.
 */
@IgnoreExtraProperties
data class CloudDeliveryOrder(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val orderCode: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val pickupAddress: String = "",
    val dropAddress: String = "",
    val vehicleType: String = "BIKE",
    val paymentMethod: String = "CASH_ON_DELIVERY",
    val paymentStatus: String = "CASH_COLLECT_ON_DELIVERY",
    val status: String = "PENDING_ASSIGNMENT",
    val totalAmountPaise: Long = 10000,
    val companyCommissionPaise: Long = 2000,
    val riderEarningPaise: Long = 8000,
    val assignedRiderUid: String? = null,
    val assignedRiderId: String? = null,
    val pickupProofNote: String? = null,
    val deliveryProofNote: String? = null,
    val riderLat: Double? = null,
    val riderLng: Double? = null,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    companion object {
        /**
         * Upper bound in kilograms for the check in fromCustomerOrder; the bound itself is
         * allowed.
         */
        const val MAX_PARCEL_WEIGHT_KG = 20.0

        fun fromCustomerOrder(order: CustomerOrder, userId: String): CloudDeliveryOrder {
            // All characters except digits, dot and minus are removed, so "12.5 kg" becomes 12.5.
            // Text that does not parse after that, such as "abc" or "1.2.3", falls back to 1.0 kg.
            val weightVal = order.packageDetails.weightKg
                .trim()
                .replace(Regex("[^0-9.-]"), "")
                .toDoubleOrNull() ?: 1.0
            // Throws IllegalArgumentException, so no order object is built. Zero and negative
            // weights are rejected too, and "25kg" gives 25.0 and fails.
            require(weightVal > 0.0 && weightVal <= MAX_PARCEL_WEIGHT_KG) {
                "Maximum allowed parcel weight is 20 kg. Parcels above 20 kg cannot be booked. (Requested: ${order.packageDetails.weightKg} kg)"
            }

            // The minus sign is stripped here as well, so "-50" is read as 50.0. Unparseable text
            // is treated as ₹100.
            val totalInr = order.totalAmount.replace(Regex("[^0-9.]"), "").toDoubleOrNull() ?: 100.0
            // "₹149.99" gives 14999 paise. The result is clamped to 1000 to 10,000,000 paise, so a
            // total of ₹5 (500 paise) is raised to 1000.
            val totalPaise = (totalInr * 100.0).roundToLong().coerceIn(1000L, 10_000_000L)
            // Integer division rounds the 20% commission down, and the rider gets the remainder,
            // so the two parts always add up to the total. For 14999 paise, the commission is 2999
            // and the rider gets 12000.
            val commissionPaise = (totalPaise * 20L) / 100L
            val riderPaise = totalPaise - commissionPaise

            // Matches on the enum name. Any value other than BIKE, SCOOTER or AUTO becomes
            // MINI_TRUCK.
            val mappedVehicle = when (order.vehicleType.name) {
                "BIKE" -> "BIKE"
                "SCOOTER" -> "BIKE"
                "AUTO" -> "EV"
                else -> "MINI_TRUCK"
            }

            // This expression has no else branch, so the compiler rejects it unless every payment
            // method is listed.
            val mappedPaymentMethod = when (order.paymentMethod) {
                CustomerPaymentMethod.CASH_ON_DELIVERY -> "CASH_ON_DELIVERY"
                CustomerPaymentMethod.GATEWAY_UPI -> "GATEWAY_UPI"
                CustomerPaymentMethod.GATEWAY_CREDIT_CARD -> "CREDIT_CARD"
                CustomerPaymentMethod.GATEWAY_DEBIT_CARD -> "DEBIT_CARD"
                CustomerPaymentMethod.GATEWAY_NET_BANKING -> "NET_BANKING"
                CustomerPaymentMethod.DIRECT_RIDER_UPI -> "DIRECT_RIDER_UPI"
            }

            // All gateway methods fall into the else branch and start as unverified.
            val mappedPaymentStatus = when (order.paymentMethod) {
                CustomerPaymentMethod.CASH_ON_DELIVERY -> "CASH_COLLECT_ON_DELIVERY"
                CustomerPaymentMethod.DIRECT_RIDER_UPI -> "DIRECT_RIDER_UPI_PENDING"
                else -> "PENDING_GATEWAY_VERIFICATION"
            }

            val mappedStatus = when (order.orderStatus) {
                OrderStatus.SEARCHING_RIDER -> "PENDING_ASSIGNMENT"
                OrderStatus.RIDER_ASSIGNED -> "ASSIGNED"
                OrderStatus.ARRIVED_AT_PICKUP -> "ARRIVED_AT_PICKUP"
                OrderStatus.PICKED_UP -> "PICKED_UP"
                OrderStatus.IN_TRANSIT -> "IN_TRANSIT"
                OrderStatus.DELIVERED -> "DELIVERED"
                OrderStatus.CANCELLED -> "CANCELLED"
            }

            // The same orderId is cleaned twice with different length caps. If it comes out blank,
            // the document id becomes "ord_" plus the first 12 hex characters of a random UUID.
            val safeDocId = QuickDeliverySecurityGuard.sanitizeIdentifier(order.orderId, 64)
                .ifBlank { "ord_${UUID.randomUUID().toString().replace("-", "").take(12)}" }
            val safeOrderCode = QuickDeliverySecurityGuard.sanitizeIdentifier(order.orderId, 40)
                .ifBlank { "QD-1001" }
            val safeCustomerName = QuickDeliverySecurityGuard.sanitizeText(order.customerName, 80)
                .ifBlank { "Customer" }
            // The number is left-padded with '9' up to 10 characters, so "12345" becomes
            // "9999912345". Longer values are kept as they are.
            val safeCustomerPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(order.customerPhone).padStart(10, '9')
            val safePickup = QuickDeliverySecurityGuard.sanitizeText(order.pickupAddress.formattedAddress(), 300)
                .ifBlank { "Pickup Address" }
            val safeDrop = QuickDeliverySecurityGuard.sanitizeText(order.dropAddress.formattedAddress(), 300)
                .ifBlank { "Drop Address" }

            return CloudDeliveryOrder(
                id = safeDocId,
                userId = userId,
                orderCode = safeOrderCode,
                customerName = safeCustomerName,
                customerPhone = safeCustomerPhone,
                pickupAddress = safePickup,
                dropAddress = safeDrop,
                vehicleType = mappedVehicle,
                paymentMethod = mappedPaymentMethod,
                paymentStatus = mappedPaymentStatus,
                status = mappedStatus,
                totalAmountPaise = totalPaise,
                companyCommissionPaise = commissionPaise,
                riderEarningPaise = riderPaise
            )
        }
    }

    // Null fields are left out of the written document.
    fun toWriteMap(isNew: Boolean = true): Map<String, Any> {
        // id is left out because it is the document path. createdAt keeps its stored value for an
        // existing order and takes the server time when the order is new or has no stored value.
        // updatedAt always takes the server time.
        val result = mutableMapOf<String, Any?>(
            "userId" to userId,
            "orderCode" to orderCode,
            "customerName" to customerName,
            "customerPhone" to customerPhone,
            "pickupAddress" to pickupAddress,
            "dropAddress" to dropAddress,
            "vehicleType" to vehicleType,
            "paymentMethod" to paymentMethod,
            "paymentStatus" to paymentStatus,
            "status" to status,
            "totalAmountPaise" to totalAmountPaise,
            "companyCommissionPaise" to companyCommissionPaise,
            "riderEarningPaise" to riderEarningPaise,
            "assignedRiderUid" to assignedRiderUid,
            "assignedRiderId" to assignedRiderId,
            "pickupProofNote" to pickupProofNote,
            "deliveryProofNote" to deliveryProofNote,
            "riderLat" to riderLat,
            "riderLng" to riderLng,
            "createdAt" to (if (isNew) FieldValue.serverTimestamp() else createdAt ?: FieldValue.serverTimestamp()),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // After the filter no value is null, so the cast to Any cannot fail.
        return result.filterValues { it != null }.mapValues { it.value as Any }
    }
}
