package com.example.data.model

/**
 * Counters default to zero, while layer count and engine status default to the all-active state.
 */
data class SecurityShieldSummary(
    // Threat counters from Anti-Abuse System
    val totalThreatsBlocked: Int = 0,
    val fakeOrdersPrevented: Int = 0,
    val autoSuspendedAccounts: Int = 0,
    val activeBlacklistedEntities: Int = 0,
    // WAF / Layer 8 metrics
    val wafAttacksBlocked: Int = 0,
    val ddosPacketsDropped: Int = 0,
    val vpnBotsBlocked: Int = 0,
    // Layer status
    val securityLayersActive: Int = 8,
    val antiAbuseEngineStatus: String = "8-LAYER SHIELD & WAF ACTIVE",
    // Threat event log
    val recentEvents: List<SecurityThreatEvent> = emptyList()
)
