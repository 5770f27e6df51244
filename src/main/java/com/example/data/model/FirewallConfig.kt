/*
 * Holds three filter toggles and a rate limit, all enabled by default at 20 requests per 10-second
 * window.
 */
package com.example.data.model

data class FirewallConfig(
    val wafSqlXssEnabled: Boolean = true,
    val ddosRateLimitEnabled: Boolean = true,
    val vpnBotBlockerEnabled: Boolean = true,
    val maxRequestsPerWindow: Int = 20,
    val rateWindowSeconds: Int = 10,
    val updatedAt: String = PricingConfig.currentTimestamp()
)
