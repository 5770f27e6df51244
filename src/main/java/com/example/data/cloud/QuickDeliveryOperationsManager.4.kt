package com.example.data.cloud

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/*
 * Admin-side operations for promo coupons, rider withdrawals, support tickets,
 * admin sessions and remote feature flags.
 */
object QuickDeliveryOperationsManager {
    private const val PROD_OPS_PREFS_NAME = "quick_delivery_production_ops_prefs_v1"

    private const val KEY_ADMIN_SESSION = "admin_signed_in_email"

    private val lock = Any()

    private val _promoCoupons = MutableStateFlow<List<AdminPromoCoupon>>(emptyList())

    private val _withdrawalRequests = MutableStateFlow<List<RiderWithdrawalRequest>>(emptyList())

    private val _supportTickets = MutableStateFlow<List<CustomerSupportTicket>>(emptyList())

    private val _signedInAdminEmail = MutableStateFlow<String?>(null)

    private val _riderPayoutModePreference = MutableStateFlow("INSTANT_UPI") // INSTANT_UPI, WEEKLY_AUTO

    private val ALLOWED_ADMIN_EMAILS = setOf(
        "owner.admin@mail.example",
        "admin@ops-one.example",
        "admin@ops-two.example"
    )

    fun upsertPromoCouponFromAdmin(
        context: Context,
        code: String,
        discountPercent: Int,
        maxDiscountInr: Int,
        flatDiscountInr: Int,
        description: String,
        isActive: Boolean
    ): AdminPromoCoupon? {
        ensureLoaded(context)
        val cleanCode = code.trim().uppercase().filter { it.isLetterOrDigit() }
        if (cleanCode.length < 3) return null

        val validPercent = discountPercent.coerceIn(0, 50)
        val validMax = maxDiscountInr.coerceIn(10, 500)
        val validFlat = flatDiscountInr.coerceIn(0, 200)
        val desc = description.trim().ifBlank { "Admin Instant Offer" }

        val now = System.currentTimeMillis()
        val coupon = AdminPromoCoupon(
            code = cleanCode,
            discountPercent = validPercent,
            maxDiscountInr = validMax,
            flatDiscountInr = validFlat,
            description = desc,
            isActive = isActive,
            updatedAt = now
        )

        synchronized(lock) {
            val filtered = _promoCoupons.value.filterNot { it.code == cleanCode }
            _promoCoupons.value = listOf(coupon) + filtered
            persist(context)
        }
        return coupon
    }

    fun togglePromoCouponStatus(context: Context, code: String) {
        ensureLoaded(context)
        synchronized(lock) {
            _promoCoupons.value = _promoCoupons.value.map { coupon ->
                if (coupon.code == code) {
                    coupon.copy(isActive = !coupon.isActive, updatedAt = System.currentTimeMillis())
                } else coupon
            }
            persist(context)
        }
    }

    fun findActiveCoupon(code: String): AdminPromoCoupon? {
        val cleanCode = code.trim().uppercase()
        return _promoCoupons.value.firstOrNull { it.code == cleanCode && it.isActive }
    }

    fun setRiderPayoutModePreference(context: Context, mode: String) {
        ensureLoaded(context)
        val validMode = if (mode.uppercase() == "WEEKLY_AUTO") "WEEKLY_AUTO" else "INSTANT_UPI"
        synchronized(lock) {
            _riderPayoutModePreference.value = validMode
            persist(context)
        }
    }

    fun submitRiderWithdrawalRequest(
        context: Context,
        riderId: String,
        riderName: String,
        riderPhone: String,
        amountInr: Double,
        payoutDestination: String, // UPI ID or Bank Account
        payoutMode: String = _riderPayoutModePreference.value
    ): RiderWithdrawalRequest? {
        ensureLoaded(context)
        if (amountInr < 50.0 || payoutDestination.trim().length < 5) return null

        val now = System.currentTimeMillis()
        val requestedAtLabel = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(now))

        val mode = if (payoutMode.uppercase() == "WEEKLY_AUTO") "WEEKLY_AUTO" else "INSTANT_UPI"

        val id = "WD-" + (now % 100000).toString().padStart(5, '0')

        val request = RiderWithdrawalRequest(
            requestId = id,
            riderId = riderId,
            riderName = riderName.ifBlank { "Rider Partner" },
            riderPhone = riderPhone,
            amountInr = amountInr,
            payoutDestination = payoutDestination.trim(),
            payoutMode = mode,
            status = WithdrawalStatus.PENDING,
            requestedAtLabel = requestedAtLabel,
            updatedAt = now
        )

        synchronized(lock) {
            _withdrawalRequests.value = listOf(request) + _withdrawalRequests.value
            persist(context)
        }
        return request
    }

    fun updateWithdrawalStatusByAdmin(context: Context, requestId: String, status: WithdrawalStatus, note: String = "") {
        ensureLoaded(context)
        synchronized(lock) {
            _withdrawalRequests.value = _withdrawalRequests.value.map { req ->
                if (req.requestId == requestId) {
                    req.copy(
                        status = status,
                        note = note.trim().ifBlank {
                            if (status == WithdrawalStatus.PAID) "Transferred via Bank/UPI" else "Rejected by Admin"
                        },
                        updatedAt = System.currentTimeMillis()
                    )
                } else req
            }
            persist(context)
        }
    }

    fun submitSupportTicket(
        context: Context,
        senderRole: String,
        senderName: String,
        senderPhone: String,
        orderId: String,
        category: String,
        message: String
    ): CustomerSupportTicket? {
        ensureLoaded(context)
        if (message.trim().isEmpty()) return null

        val now = System.currentTimeMillis()
        val createdAtLabel = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(now))
        val id = "TKT-" + (now % 100000).toString().padStart(5, '0')

        val ticket = CustomerSupportTicket(
            ticketId = id,
            senderRole = senderRole,
            senderName = senderName.ifBlank { "Customer" },
            senderPhone = senderPhone,
            orderId = orderId,
            category = category.ifBlank { "Order Support" },
            message = message.trim(),
            isResolved = false,
            createdAtLabel = createdAtLabel,
            updatedAt = now
        )

        synchronized(lock) {
            _supportTickets.value = listOf(ticket) + _supportTickets.value
            persist(context)
        }
        return ticket
    }

    fun resolveSupportTicketByAdmin(context: Context, ticketId: String, adminReply: String) {
        ensureLoaded(context)
        synchronized(lock) {
            _supportTickets.value = _supportTickets.value.map { t ->
                if (t.ticketId == ticketId) {
                    t.copy(
                        isResolved = true,
                        adminReply = adminReply.trim().ifBlank { "Resolved by Admin Support Team" },
                        updatedAt = System.currentTimeMillis()
                    )
                } else t
            }
            persist(context)
        }
    }

    fun isEmailAllowlistedForAdmin(email: String?): Boolean {
        val cleanEmail = email?.trim()?.lowercase() ?: ""
        return ALLOWED_ADMIN_EMAILS.contains(cleanEmail)
    }

    fun saveSignedInAdminSession(context: Context, email: String) {
        ensureLoaded(context)
        val cleanEmail = email.trim().lowercase()
        _signedInAdminEmail.value = cleanEmail
        try {
            context.getSharedPreferences(PROD_OPS_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_ADMIN_SESSION, cleanEmail)
                .apply()
        } catch (_: Throwable) {}
    }

    fun signOutAdminSession(context: Context) {
        ensureLoaded(context)
        _signedInAdminEmail.value = null
        try {
            context.getSharedPreferences(PROD_OPS_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_ADMIN_SESSION)
                .apply()
        } catch (_: Throwable) {}
    }

    fun updateRemoteFeatureFlagsFromAdmin(context: Context, updated: AdminRemoteFeatureFlags, repository: com.example.data.repository.SharedOrderRepository? = null): AdminRemoteFeatureFlags {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        val flags = updated.copy(schemaVersion = 3, lastUpdatedAt = now)
        synchronized(lock) {
            _remoteFeatureFlags.value = flags
            persist(context)
        }
        // Apply the new pricing overrides to the fare engine and the repository
        applyPricingOverridesFromFlags(flags, repository)
        
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return flags
    }

    fun applyPricingOverridesFromFlags(flags: AdminRemoteFeatureFlags, repository: com.example.data.repository.SharedOrderRepository?) {
        try {
            val currentConfig = repository?.pricingConfig?.value ?: com.example.data.pricing.ServerFareEngine.pricingConfig
            
            val effectiveSurge = flags.effectiveSurgeMultiplier()
            val effectiveComm = flags.platformCommissionPercent.coerceIn(0.0, 40.0)
            
            val surgeLabel = when {
                flags.surgePricingEnabled -> "Admin Surge ${String.format(Locale.US, "%.2fx", effectiveSurge)}"
                flags.isCurrentHourInPeakWindow() -> "Peak Auto-Surge ${String.format(Locale.US, "%.2fx", effectiveSurge)}"
                else -> "Normal (1.0x)"
            }
            
            val mergedConfig = currentConfig.copy(
                platformCommissionPercent = effectiveComm,
                surgeMultiplier = effectiveSurge,
                surgeLabel = surgeLabel
            )
            
            val resolvedConfig = com.example.data.pricing.ServerFareEngine.updatePricingConfig(
                mergedConfig, "Admin Master Switch"
            )
            
            // Write the saved config into SharedOrderRepository's private pricing flow via reflection
            if (repository != null) {
                val field = com.example.data.repository.SharedOrderRepository::class.java
                    .getDeclaredField("_pricingConfig")
                field.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                val flow = field.get(repository) as kotlinx.coroutines.flow.MutableStateFlow<com.example.data.model.PricingConfig>
                flow.value = resolvedConfig
            }
        } catch (_: Throwable) {}
    }

}
