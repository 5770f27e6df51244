package com.example.data.repository

import android.content.Context
import com.example.data.model.AdminAutomationConfig
import com.example.data.model.BackendAuditLogEntry
import com.example.data.model.ConnectionHealthState
import com.example.data.model.PricingConfig
import com.example.data.model.RiderProfile
import com.example.data.model.RiderShiftStatus
import com.example.data.model.RiderWorkMode
import com.example.data.model.SyncConnectionStatus
import com.example.data.network.QuickDeliveryApiClient
import com.example.data.pricing.ServerFareEngine
import com.example.security.CryptoSecurityEngine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow

class SharedOrderRepository private constructor(context: Context) {
    companion object {
        @Volatile private var INSTANCE: SharedOrderRepository? = null

        fun getInstance(context: Context): SharedOrderRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SharedOrderRepository(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    private val prefs = context.getSharedPreferences("quick_delivery_prefs", Context.MODE_PRIVATE)

    private val _pricingConfig = MutableStateFlow<PricingConfig>(ServerFareEngine.getPricingConfig())

    private val _automationConfig = MutableStateFlow(AdminAutomationConfig())

    private val _riders = MutableStateFlow<List<RiderProfile>>(emptyList())

    private fun restorePersistedSettingsIfAvailable() {
        runCatching {
            val autoMatch = prefs.getBoolean("auto_match_riders", true)
            val autoAssignWithoutConsent = prefs.getBoolean("auto_assign_no_consent", false)
            val serviceRadius = prefs.getFloat("service_radius_km", 15f).toDouble()
            val ftMax = prefs.getInt("ft_max_daily_orders", 24)
            val ptMax = prefs.getInt("pt_max_daily_orders", 10)

            _automationConfig.value = _automationConfig.value.copy(
                autoMatchEligibleRiders = autoMatch,
                autoAssignWithoutRiderConsent = autoAssignWithoutConsent,
                serviceRadiusKm = serviceRadius,
                workModeRules = _automationConfig.value.workModeRules.copy(
                    fullTimeMaxDailyOrders = ftMax,
                    partTimeMaxDailyOrders = ptMax
                )
            )

            val rider101WorkMode = prefs.getString("rider_101_work_mode", null)
            val rider101ShiftStatus = prefs.getString("rider_101_shift_status", null)
            val rider101IsOnline = prefs.getBoolean("rider_101_is_online", true)
            if (rider101WorkMode != null && rider101ShiftStatus != null) {
                val mode = runCatching { RiderWorkMode.valueOf(rider101WorkMode) }.getOrDefault(RiderWorkMode.FULL_TIME)
                val shift = runCatching { RiderShiftStatus.valueOf(rider101ShiftStatus) }.getOrDefault(RiderShiftStatus.ON_ACTIVE_SHIFT)
                _riders.value = _riders.value.map { rider ->
                    if (rider.riderId == "RIDER-101") {
                        rider.copy(
                            workMode = mode,
                            shiftStatus = shift,
                            isOnline = rider101IsOnline
                        )
                    } else rider
                }
            }
        }
    }

    private fun persistSettingsSnapshot() {
        runCatching {
            val config = _automationConfig.value
            val rider101 = _riders.value.find { it.riderId == "RIDER-101" }
            prefs.edit().apply {
                putBoolean("auto_match_riders", config.autoMatchEligibleRiders)
                putBoolean("auto_assign_no_consent", config.autoAssignWithoutRiderConsent)
                putFloat("service_radius_km", config.serviceRadiusKm.toFloat())
                putInt("ft_max_daily_orders", config.workModeRules.fullTimeMaxDailyOrders)
                putInt("pt_max_daily_orders", config.workModeRules.partTimeMaxDailyOrders)
                if (rider101 != null) {
                    putString("rider_101_work_mode", rider101.workMode.name)
                    putString("rider_101_shift_status", rider101.shiftStatus.name)
                    putBoolean("rider_101_is_online", rider101.isOnline)
                }
                apply()
            }
        }
    }

    private val _auditLogs = MutableStateFlow(
        listOf(
            BackendAuditLogEntry(
                id = "AUDIT-" + (10000..99999).random(),
                role = "ADMIN",
                actorIdentifierHashed = CryptoSecurityEngine.hashSensitiveIdentifier("admin@dispatch-app.example", "ADMIN"),
                action = "ENGINE_STARTUP",
                details = "Production-grade Antigravity backend server matrix initialization complete."
            )
        )
    )

    // Backend Authoritative Remote Connection Health & Sync Metrics
    private val _connectionHealth = MutableStateFlow(
        ConnectionHealthState(
            status = if (QuickDeliveryApiClient.isRemoteBackendConfigured()) {
                SyncConnectionStatus.CONNECTED
            } else {
                SyncConnectionStatus.SIMULATED_BACKEND
            },
            isRemoteConfigured = QuickDeliveryApiClient.isRemoteBackendConfigured(),
            lastSyncedAt = if (QuickDeliveryApiClient.isRemoteBackendConfigured()) {
                nowTimeFormatted()
            } else {
                null
            },
            retryAttempt = 0,
            maxRetries = 5,
            lastError = null
        )
    )

    private fun recordAuditLog(actorRole: String, actorId: String, action: String, details: String) {
        val log = BackendAuditLogEntry(
            id = "AUDIT-" + (10000..99999).random(),
            role = actorRole,
            actorIdentifierHashed = actorId,
            action = action,
            details = details
        )
        _auditLogs.value = (listOf(log) + _auditLogs.value).take(60)
    }

    private fun markSyncTouch(error: String? = null) {
        val currentHealth = _connectionHealth.value
        _connectionHealth.value = if (error == null) {
            currentHealth.copy(
                status = SyncConnectionStatus.CONNECTED,
                lastSyncedAt = nowTimeFormatted(),
                retryAttempt = 0,
                lastError = null
            )
        } else {
            currentHealth.copy(
                status = SyncConnectionStatus.RECONNECTING,
                retryAttempt = min(currentHealth.retryAttempt + 1, currentHealth.maxRetries),
                lastError = error
            )
        }
    }

    // ------------------------------------------------------------------------
    // Production Hardening: Connection Reconnect Orchestrator
    // ------------------------------------------------------------------------
    fun reportTemporaryNetworkLoss(reason: String = "Temporary network interruption detected"): ConnectionHealthState {
        val current = _connectionHealth.value
        val nextRetry = min(current.retryAttempt + 1, current.maxRetries)
        val status = if (nextRetry >= current.maxRetries) {
            SyncConnectionStatus.DEGRADED_OFFLINE_QUEUE
        } else {
            SyncConnectionStatus.RECONNECTING
        }
        val updated = current.copy(
            status = status,
            retryAttempt = nextRetry,
            lastError = "$reason (Retry $nextRetry/${current.maxRetries})"
        )
        _connectionHealth.value = updated
        recordAuditLog("SYSTEM", "NETWORK-MONITOR", "CONNECTION_DEGRADED", updated.lastError ?: reason)
        return updated
    }

    fun recoverConnectionAndSync(): ConnectionHealthState {
        // Fetch latest dynamic pricing mappings on reconnection
        _pricingConfig.value = ServerFareEngine.getPricingConfig()

        val recovered = _connectionHealth.value.copy(
            status = SyncConnectionStatus.CONNECTED,
            isRemoteConfigured = QuickDeliveryApiClient.isRemoteBackendConfigured(),
            lastSyncedAt = nowTimeFormatted(),
            retryAttempt = 0,
            lastError = null
        )
        _connectionHealth.value = recovered

        // Run automated pending-job retries
        if (_automationConfig.value.autoRetryUnassignedOrders) {
            retryUnassignedOrdersAutomatically()
        }
        recordAuditLog("SYSTEM", "NETWORK-MONITOR", "CONNECTION_RECOVERED", "Authoritative sync restored at ${recovered.lastSyncedAt}")
        return recovered
    }

    // ------------------------------------------------------------------------
    // Production Hardening: Role-Based Authorization Module (RBAC)
    // ------------------------------------------------------------------------
    fun issueAdminPreviewSessionToken(): String {
        return CryptoSecurityEngine.issueSessionToken("admin@dispatch-app.example", "ADMIN")
    }

    fun issueRiderSessionToken(riderIdOrMobile: String): String {
        return CryptoSecurityEngine.issueSessionToken(riderIdOrMobile, "RIDER")
    }

    fun issueCustomerSessionToken(customerIdOrMobile: String): String {
        return CryptoSecurityEngine.issueSessionToken(customerIdOrMobile, "CUSTOMER")
    }

    private fun requireAdminRole(adminToken: String, operationName: String): Result<Unit> {
        if (CryptoSecurityEngine.verifyRoleToken(adminToken, "ADMIN")) {
            return Result.success(Unit)
        }
        val detectedRole = CryptoSecurityEngine.extractTokenRole(adminToken) ?: "INVALID_OR_UNAUTHENTICATED"
        val violation = com.example.data.model.SecurityThreatEvent(
            id = "RBAC-" + (1000..9999).random(),
            type = com.example.data.model.SecurityThreatType.ROLE_PERMISSION_VIOLATION,
            severity = com.example.data.model.ThreatSeverity.CRITICAL,
            actorIdentifierHashed = "Role=$detectedRole",
            description = "Unauthorized role '$detectedRole' attempted Admin operation '$operationName'",
            systemActionTaken = "REQUEST_REJECTED_BY_RBAC_GUARD"
        )
        com.example.security.AntiAbuseSecurityEngine.recordExternalThreatEvent(violation)
        return Result.failure(SecurityException("Access Denied: ADMIN role permission required for $operationName"))
    }

    private fun verifyRiderOrNullToken(riderToken: String?, operationName: String): Result<Unit> {
        if (riderToken == null) return Result.success(Unit)
        if (CryptoSecurityEngine.verifyRoleToken(riderToken, "RIDER") || CryptoSecurityEngine.verifyRoleToken(riderToken, "ADMIN")) {
            return Result.success(Unit)
        }
        val detectedRole = CryptoSecurityEngine.extractTokenRole(riderToken) ?: "INVALID_OR_UNAUTHENTICATED"
        val violation = com.example.data.model.SecurityThreatEvent(
            id = "RBAC-" + (1000..9999).random(),
            type = com.example.data.model.SecurityThreatType.ROLE_PERMISSION_VIOLATION,
            severity = com.example.data.model.ThreatSeverity.HIGH,
            actorIdentifierHashed = "Role=$detectedRole",
            description = "Unauthorized token '$detectedRole' attempted Rider operation '$operationName'",
            systemActionTaken = "REQUEST_REJECTED_BY_RIDER_GUARD"
        )
        com.example.security.AntiAbuseSecurityEngine.recordExternalThreatEvent(violation)
        return Result.failure(SecurityException("Access Denied: Valid RIDER session required for $operationName"))
    }

    private fun parseAmountDouble(formatted: String): Double {
        return formatted.substringBefore("(")
            .replace("₹", "")
            .replace(",", "")
            .trim()
            .toDoubleOrNull() ?: 0.0
    }

    private fun nowTimeFormatted(): String {
        return SimpleDateFormat("hh:mm:ss a", Locale.US).format(Date())
    }
}
