package com.example.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.example.data.model.SecurityThreatEvent
import com.example.security.ApplicationFirewallEngine
import com.example.security.OrderAlertSoundManager

/**
 * Blacklists the IP address of an attacker/threat event via the [ApplicationFirewallEngine],
 * stops the security siren and updates the admin action banner.
 */
internal fun blockAttackerIp(event: SecurityThreatEvent, adminActionBanner: MutableState<String>) {
    // The blacklist key is actorIpOrDevice exactly as carried by the event, and the reason embeds
    // the threat's display title.
    ApplicationFirewallEngine.addBlacklistedIp(
        ipAddress = event.actorIpOrDevice,
        reason = "Blocked by Jordan Avery Admin on Attack Alert (${event.threatType.displayTitle})",
        addedBy = "Jordan Avery (Admin)"
    )

    // The attack alert banner is cleared together with the siren.
    OrderAlertSoundManager.stopSecurityAttackSiren(clearAlertBanner = true)

    adminActionBanner.value =
        "✓ Attacker IP ${event.actorIpOrDevice} permanently blocked & Attack Siren silenced!"
}
