/*
 * Keeps the admin dashboard's Compose state fresh by polling the repository forever with one admin
 * token. Each pass runs eight fetches one after another, writes each successful result into its
 * own MutableState, then pauses. The caller must launch it in a coroutine and cancel that
 * coroutine to stop polling.
 */
package com.example.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.example.data.model.BlacklistedIpEntry
import com.example.data.model.CustomerProfile
import com.example.data.model.FirewallConfig
import com.example.data.model.PaymentComplaint
import com.example.data.model.PricingConfig
import com.example.data.model.RiderProfile
import com.example.data.model.SecurityShieldSummary
import com.example.data.model.SecurityThreatEvent
import com.example.data.repository.SharedOrderRepository
import kotlinx.coroutines.delay

suspend fun pollAdminDashboard(
    repository: SharedOrderRepository,
    adminToken: String,
    serverComplaintsState: MutableState<List<PaymentComplaint>>,
    ridersListState: MutableState<List<RiderProfile>>,
    customersListState: MutableState<List<CustomerProfile>>,
    pricingConfigState: MutableState<PricingConfig>,
    securitySummaryState: MutableState<SecurityShieldSummary?>,
    securityThreatsState: MutableState<List<SecurityThreatEvent>>,
    firewallConfigState: MutableState<FirewallConfig?>,
    blacklistedIpsState: MutableState<List<BlacklistedIpEntry>>
) {
    // This loop never returns on its own, so only cancelling the calling coroutine ends it, at the
    // latest when it reaches the delay below.
    while (true) {
        // Only a success writes the state, so after a failure the previous value stays on screen
        // and the next fetch still runs.
        repository.fetchAdminComplaints(adminToken).onSuccess { complaints ->
            serverComplaintsState.value = complaints
        }
        repository.fetchAdminRiders(adminToken).onSuccess { riders ->
            ridersListState.value = riders
        }
        repository.fetchAdminCustomers(adminToken).onSuccess { customers ->
            customersListState.value = customers
        }
        repository.fetchPricingConfig(adminToken).onSuccess { config ->
            pricingConfigState.value = config
        }
        
        // Fetch security shield data
        repository.fetchSecuritySummary(adminToken).onSuccess { summary ->
            securitySummaryState.value = summary
        }
        repository.fetchSecurityThreats(adminToken).onSuccess { threats ->
            securityThreatsState.value = threats
        }
        repository.fetchFirewallConfig(adminToken).onSuccess { config ->
            firewallConfigState.value = config
        }
        repository.fetchBlacklistedIps(adminToken).onSuccess { ips ->
            blacklistedIpsState.value = ips
        }
        
        // The pause starts after the last fetch finishes, so a pass whose fetches take 500 ms
        // begins a new pass every 3 seconds.
        delay(2500)
    }
}
