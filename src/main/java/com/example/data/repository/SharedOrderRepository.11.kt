package com.example.data.repository

import android.content.Context
import com.example.data.model.BlacklistedIpEntry
import com.example.data.model.CompanyLedgerEntry
import com.example.data.model.CompanySettlementRecord
import com.example.data.model.CompanyWalletSummary
import com.example.data.model.ComplaintResolutionStatus
import com.example.data.model.CustomerProfile
import com.example.data.model.FirewallConfig
import com.example.data.model.PaymentComplaint
import com.example.data.model.PricingConfig
import com.example.data.model.RiderProfile
import com.example.data.model.RiderVerificationStatus
import com.example.data.model.SecurityShieldSummary
import com.example.data.model.SecurityThreatEvent
import com.example.data.model.SurgePreset
import com.example.data.pricing.ServerFareEngine
import com.example.security.AntiAbuseSecurityEngine
import com.example.security.ApplicationFirewallEngine
import kotlinx.coroutines.flow.MutableStateFlow

class SharedOrderRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: SharedOrderRepository? = null

        fun getInstance(context: Context): SharedOrderRepository {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two instances. Only applicationContext is kept, so the singleton never
                // holds on to an Activity.
                INSTANCE ?: SharedOrderRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Each flow holds the current state. Updates assign a whole new value, and reads return
     * whatever value was last assigned at the moment of the call.
     */
    private val _pricingConfig: MutableStateFlow<PricingConfig>
    private val _riders: MutableStateFlow<List<RiderProfile>>
    private val _customers: MutableStateFlow<List<CustomerProfile>>
    private val _companyWalletSummary: MutableStateFlow<CompanyWalletSummary>
    private val _companyLedgerEntries: MutableStateFlow<List<CompanyLedgerEntry>>
    private val _companySettlements: MutableStateFlow<List<CompanySettlementRecord>>
    private val _complaints: MutableStateFlow<List<PaymentComplaint>>

    // Admin-only operations that read or change pricing, riders, customers, complaints,
    // security, firewall and company money, each checking the admin token first.

    suspend fun fetchAdminComplaints(adminToken: String): Result<List<PaymentComplaint>> {
        // Every admin method checks the token before anything else and returns that failure
        // unchanged, so a failed check reads and changes nothing.
        requireAdminRole(adminToken, "fetchAdminComplaints").getOrElse { return Result.failure(it) }
        return Result.success(_complaints.value)
    }

    suspend fun fetchAdminRiders(adminToken: String): Result<List<RiderProfile>> {
        requireAdminRole(adminToken, "fetchAdminRiders").getOrElse { return Result.failure(it) }
        return Result.success(_riders.value)
    }

    suspend fun fetchAdminCustomers(adminToken: String): Result<List<CustomerProfile>> {
        requireAdminRole(adminToken, "fetchAdminCustomers").getOrElse { return Result.failure(it) }
        return Result.success(_customers.value)
    }

    suspend fun fetchPricingConfig(adminToken: String): Result<PricingConfig> {
        requireAdminRole(adminToken, "fetchPricingConfig").getOrElse { return Result.failure(it) }
        return Result.success(_pricingConfig.value)
    }

    suspend fun updatePricingConfig(
        newConfig: PricingConfig,
        adminToken: String
    ): Result<PricingConfig> {
        requireAdminRole(adminToken, "updatePricingConfig").getOrElse { return Result.failure(it) }
        // The config returned by the engine is the one published and returned, not newConfig, so
        // callers see the configVersion it assigned.
        val versioned = ServerFareEngine.updatePricingConfig(newConfig, "Kiran Desai (Admin)")
        _pricingConfig.value = versioned
        markSyncTouch()
        recordAuditLog(
            "ADMIN",
            "Kiran Desai",
            "PRICING_CONFIG_UPDATED",
            "Saved Pricing v${versioned.configVersion} (${versioned.surgePresetName})"
        )
        return Result.success(versioned)
    }

    suspend fun applySurgePresetAdmin(
        preset: SurgePreset,
        adminToken: String
    ): Result<PricingConfig> {
        requireAdminRole(adminToken, "applySurgePresetAdmin").getOrElse { return Result.failure(it) }
        // As with updatePricingConfig, the engine's result replaces the whole config, and its
        // version and multiplier go into the audit text.
        val updated = ServerFareEngine.applySurgePreset(preset, "Kiran Desai (Admin)")
        _pricingConfig.value = updated
        markSyncTouch()
        recordAuditLog(
            "ADMIN",
            "Kiran Desai",
            "SURGE_PRESET_APPLIED",
            "Applied Surge ${updated.surgePresetName} (${updated.surgeMultiplier}x) -> Pricing v${updated.configVersion}"
        )
        return Result.success(updated)
    }

    suspend fun decideRiderKycAdmin(
        riderId: String,
        verificationStatus: String,
        accountStatus: String,
        adminApprovalNote: String,
        adminToken: String
    ): Result<RiderProfile> {
        requireAdminRole(adminToken, "decideRiderKycAdmin").getOrElse { return Result.failure(it) }
        val statusEnum = runCatching {
            RiderVerificationStatus.valueOf(verificationStatus)
        }.getOrDefault(RiderVerificationStatus.VERIFIED)
        var updatedRider: RiderProfile? = null
        // The list is rebuilt and assigned in one step, so collectors get a new list. Every rider
        // with a matching id is updated, and updatedRider ends up holding the last match.
        _riders.value = _riders.value.map { rider ->
            if (rider.riderId == riderId) {
                rider.copy(
                    verificationStatus = statusEnum,
                    accountStatus = accountStatus,
                    adminApprovalNote = adminApprovalNote
                ).also { updatedRider = it }
            } else rider
        }
        // No audit entry is written when no id matches. The list is still reassigned, unchanged,
        // and the call fails with "Rider not found".
        updatedRider?.let {
            recordAuditLog(
                "ADMIN",
                "Kiran Desai",
                "RIDER_KYC_DECISION",
                "Rider ${it.name} (${it.riderId}) -> ${it.verificationStatus.displayTitle}: $adminApprovalNote"
            )
        }
        return updatedRider?.let { Result.success(it) }
            ?: Result.failure(IllegalArgumentException("Rider not found"))
    }

    suspend fun moderateCustomerAdmin(
        customerId: String,
        isSuspended: Boolean,
        suspensionReason: String?,
        resetPenalty: Boolean,
        adminToken: String
    ): Result<CustomerProfile> {
        requireAdminRole(adminToken, "moderateCustomerAdmin").getOrElse { return Result.failure(it) }
        var updatedCustomer: CustomerProfile? = null
        _customers.value = _customers.value.map { cust ->
            if (cust.customerId == customerId) {
                // The suspension reason is kept only while suspended, so lifting a suspension
                // clears it to null whatever is passed. The penalty drops to 0.0 only when
                // resetPenalty is true.
                cust.copy(
                    isSuspended = isSuspended,
                    suspensionReason = if (isSuspended) suspensionReason else null,
                    penaltyAmountInr = if (resetPenalty) 0.0 else cust.penaltyAmountInr
                ).also { updatedCustomer = it }
            } else cust
        }
        // Only a matched customer is logged. With no match the call fails with "Customer not
        // found" and writes no audit entry.
        updatedCustomer?.let {
            recordAuditLog(
                "ADMIN",
                "Kiran Desai",
                "CUSTOMER_MODERATION",
                "Customer ${it.name} (${it.customerId}) suspended=$isSuspended, resetPenalty=$resetPenalty"
            )
        }
        return updatedCustomer?.let { Result.success(it) }
            ?: Result.failure(IllegalArgumentException("Customer not found"))
    }

    suspend fun resolveComplaintAdmin(
        complaintId: String,
        status: ComplaintResolutionStatus,
        adminActionNote: String,
        adminToken: String
    ): Result<PaymentComplaint> {
        requireAdminRole(adminToken, "resolveComplaintAdmin").getOrElse { return Result.failure(it) }
        var updatedComplaint: PaymentComplaint? = null
        // Same rebuild-and-assign pattern as riders. Only status and adminActionNote change, and
        // all other complaint fields are copied over.
        _complaints.value = _complaints.value.map { c ->
            if (c.complaintId == complaintId) {
                c.copy(status = status, adminActionNote = adminActionNote)
                    .also { updatedComplaint = it }
            } else c
        }
        // The audit text uses the stored complaint's status, so it matches what was saved.
        updatedComplaint?.let {
            recordAuditLog(
                "ADMIN",
                "Kiran Desai",
                "COMPLAINT_RESOLVED",
                "Complaint ${it.complaintId} -> ${it.status}: $adminActionNote"
            )
        }
        return updatedComplaint?.let { Result.success(it) }
            ?: Result.failure(IllegalArgumentException("Complaint not found"))
    }

    suspend fun fetchSecuritySummary(
        adminToken: String
    ): Result<SecurityShieldSummary> {
        requireAdminRole(adminToken, "fetchSecuritySummary").getOrElse { return Result.failure(it) }
        return Result.success(AntiAbuseSecurityEngine.getSecuritySummary())
    }

    suspend fun fetchSecurityThreats(
        adminToken: String
    ): Result<List<SecurityThreatEvent>> {
        requireAdminRole(adminToken, "fetchSecurityThreats").getOrElse { return Result.failure(it) }
        return Result.success(AntiAbuseSecurityEngine.getThreatEvents())
    }

    suspend fun unblockSecurityActor(
        actorKey: String,
        adminToken: String
    ): Result<SecurityShieldSummary> {
        requireAdminRole(adminToken, "unblockSecurityActor").getOrElse { return Result.failure(it) }
        // The key is removed from both the firewall blacklist and the anti-abuse engine, so a
        // block held by either one is lifted. The summary is read afterwards so that it reflects
        // the unblock.
        ApplicationFirewallEngine.removeBlacklistedIp(actorKey)
        AntiAbuseSecurityEngine.unblockActor(actorKey)
        return Result.success(AntiAbuseSecurityEngine.getSecuritySummary())
    }

    suspend fun fetchFirewallConfig(
        adminToken: String
    ): Result<FirewallConfig> {
        requireAdminRole(adminToken, "fetchFirewallConfig").getOrElse { return Result.failure(it) }
        return Result.success(ApplicationFirewallEngine.getConfig())
    }

    suspend fun updateFirewallConfig(
        wafSqlXssEnabled: Boolean,
        ddosRateLimitEnabled: Boolean,
        vpnBotBlockerEnabled: Boolean,
        adminToken: String
    ): Result<FirewallConfig> {
        requireAdminRole(adminToken, "updateFirewallConfig").getOrElse { return Result.failure(it) }
        val updated = ApplicationFirewallEngine.updateConfig(
            wafSqlXssEnabled = wafSqlXssEnabled,
            ddosRateLimitEnabled = ddosRateLimitEnabled,
            vpnBotBlockerEnabled = vpnBotBlockerEnabled
        )
        return Result.success(updated)
    }

    suspend fun fetchBlacklistedIps(
        adminToken: String
    ): Result<List<BlacklistedIpEntry>> {
        requireAdminRole(adminToken, "fetchBlacklistedIps").getOrElse { return Result.failure(it) }
        return Result.success(ApplicationFirewallEngine.getBlacklistedIps())
    }

    suspend fun addBlacklistedIpAdmin(
        ipAddress: String,
        reason: String,
        adminToken: String
    ): Result<List<BlacklistedIpEntry>> {
        requireAdminRole(adminToken, "addBlacklistedIpAdmin").getOrElse { return Result.failure(it) }
        // The list is read after the add, so the response reflects the blacklist after this
        // change. The source label marks entries added from this console.
        ApplicationFirewallEngine.addBlacklistedIp(ipAddress, reason, "Admin Firewall Console")
        return Result.success(ApplicationFirewallEngine.getBlacklistedIps())
    }

    suspend fun removeBlacklistedIpAdmin(
        ipAddress: String,
        adminToken: String
    ): Result<List<BlacklistedIpEntry>> {
        requireAdminRole(adminToken, "removeBlacklistedIpAdmin").getOrElse { return Result.failure(it) }
        // The list is read after the removal, so the response shows the remaining entries.
        ApplicationFirewallEngine.removeBlacklistedIp(ipAddress)
        return Result.success(ApplicationFirewallEngine.getBlacklistedIps())
    }

    suspend fun fetchCompanyWalletSummary(
        adminToken: String
    ): Result<CompanyWalletSummary> {
        requireAdminRole(adminToken, "fetchCompanyWalletSummary").getOrElse { return Result.failure(it) }
        return Result.success(_companyWalletSummary.value)
    }

    suspend fun fetchCompanyLedgerEntries(
        adminToken: String
    ): Result<List<CompanyLedgerEntry>> {
        requireAdminRole(adminToken, "fetchCompanyLedgerEntries").getOrElse { return Result.failure(it) }
        return Result.success(_companyLedgerEntries.value)
    }

    suspend fun fetchCompanySettlements(
        adminToken: String
    ): Result<List<CompanySettlementRecord>> {
        requireAdminRole(adminToken, "fetchCompanySettlements").getOrElse { return Result.failure(it) }
        return Result.success(_companySettlements.value)
    }

}
