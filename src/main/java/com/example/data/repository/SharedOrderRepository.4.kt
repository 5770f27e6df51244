package com.example.data.repository

import android.content.Context
import com.example.data.model.AddressDetails
import com.example.data.model.AdminAutomationConfig
import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.CustomerProfile
import com.example.data.model.GatewayCallbackStatus
import com.example.data.model.GatewayPaymentOrder
import com.example.data.model.OrderStatus
import com.example.data.model.PackageDetails
import com.example.data.model.PaymentVerificationStatus
import com.example.data.model.RiderProfile
import com.example.data.model.RiderShiftStatus
import com.example.data.model.UpiAppOption
import com.example.data.model.VehicleType
import com.example.data.pricing.ServerFareEngine
import com.example.security.ApplicationFirewallEngine
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

class SharedOrderRepository(private val appContext: Context) {

    private val _riders = MutableStateFlow<List<RiderProfile>>(emptyList())

    // Customer profiles
    private val _customers = MutableStateFlow<List<CustomerProfile>>(emptyList())

    // Payment gateway order registry
    private val _gatewayOrders = MutableStateFlow<List<GatewayPaymentOrder>>(emptyList())

    // Idempotency Keys Registry
    private val idempotencyKeyRegistry = ConcurrentHashMap<String, String>()

    // Admin Automation Config
    private val _automationConfig = MutableStateFlow(AdminAutomationConfig())

    // Shared orders flow
    private val _orders = MutableStateFlow<List<CustomerOrder>>(emptyList())
    /**
     * Rings only while some rider is online and on an active shift and some order is searching. It
     * rings for the first searching order in the list, which is the newest because new orders are
     * prepended.
     */
    private fun syncAlarmStateWithOrders() {
        val onlineEligibleRiders = _riders.value.any { 
            it.isOnline && it.shiftStatus == RiderShiftStatus.ON_ACTIVE_SHIFT 
        }
        val activeSearching = _orders.value.firstOrNull { it.orderStatus == OrderStatus.SEARCHING_RIDER }
        
        if (activeSearching != null && onlineEligibleRiders) {
            com.example.security.OrderAlertSoundManager.startLoudOrderAlert(appContext, activeSearching.orderId)
        } else {
            com.example.security.OrderAlertSoundManager.stopOrderAlert()
        }
    }


    /**
     * Runs the checks in order: firewall, suspension, payment method, idempotency key, identical
     * searching order, anti-abuse, then fare. Any rejection returns Result.failure before the
     * order list or the key registry is changed.
     */
    fun createCustomerOrder(
        customerId: String,
        customerName: String,
        customerPhone: String,
        pickupAddress: AddressDetails,
        dropAddress: AddressDetails,
        packageDetails: PackageDetails,
        vehicleType: VehicleType,
        clientIp: String = "10.0.2.15",
        userAgent: String = "FleetoraCustomerAndroid/1.0",
        clientSuppliedFareInr: Double? = null,
        idempotencyKey: String? = null,
        paymentMethod: CustomerPaymentMethod = CustomerPaymentMethod.CASH_ON_DELIVERY,
        selectedUpiApp: UpiAppOption? = null,
        verifiedGatewayOrderId: String? = null
    ): Result<CustomerOrder> {
        // === BACKEND SECURITY SHIELD: Layer-8 Application Firewall ===
        val firewallDecision = ApplicationFirewallEngine.inspectRequest(
            path = "/api/v1/orders/create",
            params = listOf(customerName, customerPhone, pickupAddress.fullAddress, dropAddress.fullAddress, packageDetails.description),
            ip = clientIp,
            userAgent = userAgent
        )
        if (!firewallDecision.allowed) {
            return Result.failure(IllegalStateException(firewallDecision.reason ?: "Blocked by Layer-8 Application Firewall"))
        }

        // ==========================================
        // BACKEND SECURITY REVIEW (Pre-Anti-Abuse)
        // ==========================================
        val customerProfile = _customers.value.find { it.customerId == customerId || it.mobileNumber == customerPhone }
        // The profile is matched by id or phone, so a suspended phone is blocked under any
        // customer id. Unknown customers pass.
        if (customerProfile != null && customerProfile.isSuspended) {
            val reason = customerProfile.suspensionReason ?: "Contact Admin Support"
            return Result.failure(SecurityException("Account suspended: $reason."))
        }

        // ======================================
        // Payment method must be supported by the merchant configuration
        // ======================================
        val config = gatewayMerchantConfig
        if (!config.supportedMethods.contains(paymentMethod)) {
            return Result.failure(IllegalStateException("Payment method '${paymentMethod.displayTitle}' is not supported by the current merchant configuration."))
        }

        // ==========================================
        // SECURITY IDEMPOTENCY / DUPLICATE ORDER PREVENTION
        // ==========================================
        val cleanKey = idempotencyKey?.trim().orEmpty()
        // A null or blank key skips this check. Keys are trimmed, so " k" and "k" are the same
        // key.
        if (cleanKey.isNotEmpty()) {
            val existingOrderId = idempotencyKeyRegistry[cleanKey]
            if (existingOrderId != null) {
                return Result.failure(IllegalStateException("Duplicate request prevented by idempotency key '$cleanKey' (Order #$existingOrderId already created)."))
            }
        }

        // Duplicate Order Prevention: Same Customer + Pickup + Drop + Package + Vehicle
        val activeDuplicate = _orders.value.find {
            // Only orders still searching for a rider count as duplicates. Text fields of the new
            // request are trimmed and compared ignoring case, and latitudes must be within 0.0001
            // degrees.
            it.customerPhone == customerPhone &&
                    it.orderStatus == OrderStatus.SEARCHING_RIDER &&
                    it.pickupAddress.fullAddress.equals(pickupAddress.fullAddress.trim(), ignoreCase = true) &&
                    it.dropAddress.fullAddress.equals(dropAddress.fullAddress.trim(), ignoreCase = true) &&
                    it.packageDetails.description.equals(packageDetails.description.trim(), ignoreCase = true) &&
                    it.vehicleType == vehicleType &&
                    Math.abs(it.pickupAddress.lat - pickupAddress.lat) < 0.0001 &&
                    Math.abs(it.dropAddress.lat - dropAddress.lat) < 0.0001
        }

        if (activeDuplicate != null) {
            return Result.failure(IllegalStateException("Duplicate order prevented: Identical active order #${activeDuplicate.orderId} is already searching for a rider."))
        }

        // ==========================================
        // BACKEND ANTI-ABUSE & LOCATION ANOMALY GUARD
        // ==========================================
        val activeOrdersCount = _orders.value.count { 
            // Every order for this phone that is neither delivered nor cancelled counts as active.
            it.customerPhone == customerPhone && 
            it.orderStatus != OrderStatus.DELIVERED && 
            it.orderStatus != OrderStatus.CANCELLED 
        }

        // A blank customer id falls back to the phone number as the anti-abuse identity.
        val abuseDecision = com.example.security.AntiAbuseSecurityEngine.evaluateOrderCreation(
            customerId = if (customerId.isNotBlank()) customerId else customerPhone,
            customerPhone = customerPhone,
            pickupLat = pickupAddress.lat,
            pickupLng = pickupAddress.lng,
            dropLat = dropAddress.lat,
            dropLng = dropAddress.lng,
            selectedProduct = packageDetails.description,
            activeOrdersCount = activeOrdersCount,
            ip = clientIp
        )

        if (!abuseDecision.isAllowed) {
            return Result.failure(IllegalStateException(abuseDecision.errorMessage ?: "Blocked by Anti-Abuse Security Engine"))
        }

        // =========================================================================================
        // Recompute the authoritative fare on the server; a mismatching client-supplied fare
        // is rejected as tampering.
        // =========================================================================================
        val validatedQuoteResult = ServerFareEngine.validateAndComputeAuthoritativeFare(
            pickupLat = pickupAddress.lat,
            pickupLng = pickupAddress.lng,
            dropLat = dropAddress.lat,
            dropLng = dropAddress.lng,
            packageDetails = packageDetails,
            vehicleType = vehicleType,
            clientSuppliedFareInr = clientSuppliedFareInr
        )

        // A fare mismatch is logged as a critical threat and ends creation here, so no order is
        // stored and the idempotency key is not registered.
        val validatedQuote = validatedQuoteResult.getOrElse { tamperEx ->
            // Log a critical tampering threat record on the security board
            val tamperThreat = com.example.data.model.SecurityThreatEvent(
                eventId = "FARE-${(1000..9999).random()}",
                type = com.example.data.model.SecurityThreatType.UNAUTHORIZED_FARE_TAMPER,
                severity = com.example.data.model.ThreatSeverity.CRITICAL,
                entityId = "$customerId (+91-$customerPhone)",
                ipAddress = clientIp,
                description = tamperEx.message ?: "Client supplied spoofed fare",
                actionTaken = "SPOOFED_FARE_REJECTED"
            )
            com.example.security.AntiAbuseSecurityEngine.recordExternalThreatEvent(tamperThreat)
            
            return Result.failure(tamperEx)
        }

        // =======================================================
        // 🔥 SECURE PAYMENT GATEWAY CALLBACK VERIFICATION RULE
        // =======================================================
        val amountDouble = parseAmountDouble(validatedQuote.totalAmount)
        // Rounding instead of truncating keeps cents exact: 249.29 * 100 gives 24928.999..., which
        // rint turns into 24929 where toLong() alone would give 24928. The gateway order's
        // amountPaise must equal this value exactly to count as paid.
        val amountPaise = Math.rint(amountDouble * 100).toLong()

        // Payment methods not handled below keep these cash-due defaults.
        var verifiedStatus = PaymentVerificationStatus.UNPAID_CASH_DUE
        var verifiedGatewayOid: String? = null
        var verifiedGatewayPid: String? = null
        var isFundsSecured = false

        if (paymentMethod == CustomerPaymentMethod.CASH_ON_DELIVERY) {
            verifiedStatus = PaymentVerificationStatus.UNPAID_CASH_DUE
            isFundsSecured = false
        } else if (paymentMethod == CustomerPaymentMethod.DIRECT_RIDER_UPI) {
            verifiedStatus = PaymentVerificationStatus.DIRECT_TO_RIDER_PENDING
            isFundsSecured = false
        } else if (paymentMethod.isCompanyCollectedGateway()) {
            // SECURITY RULE: Do NOT trust client-selected payment status alone for company-collected orders!
            val matchedVerifiedOrder = verifiedGatewayOrderId?.let { reqOid ->
                _gatewayOrders.value.find { it.gatewayOrderId == reqOid }
            }

            // Enforce: Payment marked PAID ONLY AFTER backend callback verification
            if (matchedVerifiedOrder != null &&
                matchedVerifiedOrder.status == GatewayCallbackStatus.SUCCESS &&
                matchedVerifiedOrder.signatureVerified == true &&
                matchedVerifiedOrder.amountPaise == amountPaise
            ) {
                verifiedStatus = PaymentVerificationStatus.VERIFIED_PAID_TO_COMPANY
                verifiedGatewayOid = matchedVerifiedOrder.gatewayOrderId
                verifiedGatewayPid = matchedVerifiedOrder.gatewayPaymentId
                isFundsSecured = true
            } else {
                // Treat as PENDING-GATEWAY-VERIFICATION while the gateway payment is not verified
                verifiedStatus = PaymentVerificationStatus.PENDING_GATEWAY_VERIFICATION
                // With no verified match, the gateway id sent by the client is still stored, so
                // the order can be matched once the callback arrives. No payment id is kept.
                verifiedGatewayOid = matchedVerifiedOrder?.gatewayOrderId ?: verifiedGatewayOrderId
                verifiedGatewayPid = null
                isFundsSecured = false
            }
        }

        // Order ids carry four random digits, so there are only 9000 possible ids.
        val id = "QD-${(1000..9999).random()}"
        val pickupOtp = com.example.security.CryptoSecurityEngine.generateSecureOtp(4)
        val deliveryOtp = com.example.security.CryptoSecurityEngine.generateSecureOtp(4)
        val configVersion = com.example.data.pricing.ServerFareEngine.pricingConfig.configVersion

        // The seal is built from the same parsed quote values that are stored on the order.
        val orderFareSeal = com.example.security.CryptoSecurityEngine.computeOrderFareSeal(
            orderId = id,
            distanceKm = validatedQuote.distance,
            finalFareInr = parseAmountDouble(validatedQuote.totalAmount),
            platformCommissionInr = parseAmountDouble(validatedQuote.platformCommission),
            riderEarningInr = parseAmountDouble(validatedQuote.riderEarning)
        )

        // Auto-assignment & Auto-matching Engine (Admin Controlled)
        val config2 = _automationConfig.value
        // For direct-to-rider payments, the platform commission is passed as the debt this order
        // would add to the matched rider. Other methods add 0.0.
        val projectedDebtAdd = if (paymentMethod.isDirectToRider()) parseAmountDouble(validatedQuote.platformCommission) else 0.0
        val bestEligibleRider = if (config2.autoMatchEligibleRiders) {
            findBestEligibleRiderForOrder(pickupAddress.lat, pickupAddress.lng, commissionDebt = projectedDebtAdd)
        } else null

        // Company-collected gateway orders are auto-assigned only once the payment is verified
        val isCompanyPendingVerify = paymentMethod.isCompanyCollectedGateway() && !isFundsSecured

        // Company-collected gateway orders stay unassigned until funds are secured, even when a
        // best rider was found.
        val shouldAutoAssign = config2.autoMatchEligibleRiders &&
                config2.autoAssignWithoutRiderConsent &&
                bestEligibleRider != null &&
                !isCompanyPendingVerify

        // An auto-assigned order starts as RIDER_ASSIGNED. Every other order starts as
        // SEARCHING_RIDER, the status the alarm and the duplicate check look for.
        val order = CustomerOrder(
            orderId = id,
            customerId = customerId,
            customerName = customerName.trim(),
            customerPhone = customerPhone,
            pickupAddress = pickupAddress,
            dropAddress = dropAddress,
            packageDetails = packageDetails,
            vehicleType = vehicleType,
            orderStatus = if (shouldAutoAssign) OrderStatus.RIDER_ASSIGNED else OrderStatus.SEARCHING_RIDER,
            totalAmount = validatedQuote.totalAmount,
            platformCommission = validatedQuote.platformCommission,
            riderEarning = validatedQuote.riderEarning,
            distance = validatedQuote.distance,
            pickupOtp = pickupOtp,
            dropOtp = deliveryOtp,
            assignedRiderId = if (shouldAutoAssign) bestEligibleRider?.riderId else null,
            assignedRiderName = if (shouldAutoAssign) bestEligibleRider?.name else null,
            assignedRiderPhone = if (shouldAutoAssign) bestEligibleRider?.mobile else null,
            assignedRiderVehicleInfo = if (shouldAutoAssign) "${bestEligibleRider?.vehicleType?.title} (${bestEligibleRider?.vehicleNumber})" else null,
            adminNote = when {
                // Branch order matters. Auto-assignment wins, and a found but unassigned candidate
                // still needs rider consent.
                shouldAutoAssign && bestEligibleRider != null -> "Auto-assigned by Backend Rule to ${bestEligibleRider.name} (${bestEligibleRider.workMode.shortBadge})."
                bestEligibleRider != null -> "Auto-matched candidate partner: ${bestEligibleRider.name} (${bestEligibleRider.workMode.shortBadge}) — awaiting Rider consent."
                else -> null
            },
            orderFareSeal = orderFareSeal,
            pricingConfigVersion = configVersion,
            // Autonomous Assignment Engine tracking properties
            autoMatchedRiderId = bestEligibleRider?.riderId,
            autoMatchedRiderName = bestEligibleRider?.name,
            isSearchingOnly = bestEligibleRider != null,
            idempotencyKey = cleanKey,
            paymentMethod = paymentMethod,
            paymentVerificationStatus = verifiedStatus,
            selectedUpiAppId = selectedUpiApp,
            gatewayOrderId = verifiedGatewayOid,
            gatewayPaymentId = verifiedGatewayPid,
            isPaymentFundsSecuredByCompany = isFundsSecured
        )

        // Register the idempotency key for this order
        if (cleanKey.isNotEmpty()) {
            // The key is registered only after every check has passed, so a rejected request can
            // be retried with the same key.
            idempotencyKeyRegistry[cleanKey] = id
        }

        // Prepending keeps the list newest first. The alarm sync and the duplicate lookup depend
        // on that order.
        _orders.value = listOf(order) + _orders.value
        markSyncTouch()

        // Audit Log Order Creation
        val orderDetail = "Order #${id} (${vehicleType.title}, ${validatedQuote.totalAmount}, ${paymentMethod.shortBadge}, Status=${verifiedStatus.name}) • Candidate=${bestEligibleRider?.riderId ?: "NONE"}"
        // The audit entry records the verified payment status, not the method the client asked
        // for.
        recordAuditLog(actorRole = "CUSTOMER", actorId = customerId, action = "ORDER_CREATED", details = orderDetail)

        // Start alarming loudspeaker instantly if this is a manual searching selection!
        if (!shouldAutoAssign) {
            // Starts the alarm for this order directly, even when no eligible rider is online,
            // unlike syncAlarmStateWithOrders.
            com.example.security.OrderAlertSoundManager.startLoudOrderAlert(appContext, order.orderId)
        } else {
            // The order is already assigned, so the alarm state is worked out again from the
            // remaining searching orders.
            syncAlarmStateWithOrders()
        }

        // Alert Eligible Rider
        val riderTargetId = bestEligibleRider?.riderId ?: "ALL_ONLINE_RIDERS"
        pushNotification(
            targetApp = "RIDER",
            recipientId = riderTargetId,
            title = "🚨 NEW ORDER #${order.orderId} (${order.vehicleType.title})!",
            message = "Pickup: ${order.pickupAddress.fullAddress} -> Drop: ${order.dropAddress.fullAddress} • Earning: ${order.riderEarning} (${paymentMethod.shortBadge})",
            orderId = order.orderId,
            triggerSystemNotification = true,
            isRiderAlarm = !shouldAutoAssign
        )

        // Alert Customer
        pushNotification(
            targetApp = "CUSTOMER",
            recipientId = customerId,
            title = "✅ Order #${order.orderId} Confirmed!",
            message = if (bestEligibleRider != null) {
                "Matched nearby Partner ${bestEligibleRider.name}. Payment: ${verifiedStatus.displayTitle}. Pickup OTP: $pickupOtp • Drop OTP: $deliveryOtp"
            } else {
                "Searching nearby Fleetora Partner. Payment: ${verifiedStatus.displayTitle}. Pickup OTP: $pickupOtp • Drop OTP: $deliveryOtp"
            },
            orderId = order.orderId,
            triggerSystemNotification = true,
            isRiderAlarm = false
        )

        return Result.success(order)
    }


}
