/*
 * Feeds a crafted request through the local firewall engine and starts the siren for whatever
 * alert that leaves active. It then reloads the security summary, threat list and blacklist from
 * the repository, in that order.
 */
package com.example.ui.screens.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.model.BlacklistedIpEntry
import com.example.data.model.SecurityShieldSummary
import com.example.data.model.SecurityThreatEvent
import com.example.data.repository.SharedOrderRepository
import com.example.security.ApplicationFirewallEngine
import com.example.security.OrderAlertSoundManager

suspend fun runSimulatedAttackSiren(
    context: Context,
    repository: SharedOrderRepository,
    adminToken: String,
    securitySummary: MutableState<SecurityShieldSummary?>,
    securityThreats: MutableState<List<SecurityThreatEvent>>,
    blacklistedIps: MutableState<List<BlacklistedIpEntry>>
) {
    // Perform simulated hacker attempt locally & trigger the attack siren
    ApplicationFirewallEngine.inspectRequest(
        "/api/v1/admin/vault",
        listOf("' OR '1'='1'; DROP TABLE orders; --", "<script>alert('attack')</script>"),
        "203.0.113.199",
        "sqlmap/1.7.2#stable"
    )
    // This is read only after inspectRequest returns, so the siren uses the alert state that the
    // inspection left.
    val latestThreat = OrderAlertSoundManager.activeSecurityAttackAlert.value
    OrderAlertSoundManager.startSecurityAttackSiren(context, latestThreat)
    
    // Refresh admin tabs data
    val sumRes = repository.fetchSecuritySummary(adminToken)
    // Each fetch is checked on its own, so a failure leaves that state at its previous value while
    // the later fetches still run.
    if (sumRes.isSuccess) securitySummary.value = sumRes.getOrNull()!!
    val threatsRes = repository.fetchSecurityThreats(adminToken)
    if (threatsRes.isSuccess) securityThreats.value = threatsRes.getOrNull()!!
    val blackRes = repository.fetchBlacklistedIps(adminToken)
    if (blackRes.isSuccess) blacklistedIps.value = blackRes.getOrNull()!!
}
