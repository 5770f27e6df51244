/*
 * Enumerates the threat categories an event can carry, each pairing a display title with a
 * one-line description.
 */
package com.example.data.model

/**
 * Declaration order fixes each constant's ordinal, so inserting a constant mid-list shifts the
 * ordinals of those after it.
 */
enum class SecurityThreatType(val displayTitle: String, val description: String) {
    /**
     * Changing a title or description leaves the constant's name and ordinal unchanged.
     */
    FAKE_ORDER_FLOOD("Fake Order Flood / Bot Attack", "Rapid successive fake order creation in short interval"),
    ACTIVE_GHOST_SPAM("Ghost Order Accumulation", "Multiple unfulfilled active orders created without payment"),
    REPLAY_TAMPERING("Replay / Payload Tampering", "Invalid cryptographic signature or reused nonce detected"),
    BRUTE_FORCE_AUTH("Brute-Force Credential Attack", "Excessive failed OTP or Admin PIN attempts"),
    SUSPICIOUS_CANCELLATION_LOOP("Cancellation Exploit Loop", "Repeated booking and cancellation to disrupt rider fleet"),

    // 8-Layer Security Shield Threats
    WAF_SQLI_XSS_ATTACK("WAF: SQL Injection / XSS Attack", "Malicious SQLi or Cross-Site Scripting payload blocked by Firewall"),
    /**
     * These three titles share the Firewall prefix, while the SQLi/XSS entry above uses the WAF
     * prefix.
     */
    DDOS_RATE_LIMIT_BREACH("Firewall: DDoS Rate-Limit Breach", "High-velocity packet flood dropped by Layer 8 DDoS Firewall"),
    VPN_BOT_AGENT_BLOCKED("Firewall: VPN / Proxy / Bot Blocked", "Suspicious automated scanner, bot user-agent, or anonymous proxy blocked"),
    BLACKLISTED_IP_ATTEMPT("Firewall: Blacklisted IP Drop", "Packet dropped immediately from blacklisted IP address"),

    // Enterprise-grade hardening threats
    UNAUTHORIZED_FARE_TAMPER("Security: Client Fare Spoofing Blocked", "Client supplied tampered fare that differs from trusted backend calculation"),
    /**
     * Titles in this group use the Security prefix.
     */
    ROLE_PERMISSION_VIOLATION("Security: Unauthorized Role Access", "Non-admin or unauthenticated token attempted a privileged operation")
}
