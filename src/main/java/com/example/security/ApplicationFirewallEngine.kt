/*
 * Screens inbound API requests through three switchable checks in a fixed order and returns a
 * decision naming the first check that rejected the request. The checks run as IP blacklist plus
 * per-IP sliding-window rate limit, then user-agent and VPN flag, then a regex scan of payload
 * fields. All state lives in this singleton: a blacklist map, per-IP timestamp lists, an event log
 * and counters, shared across threads through concurrent collections and atomics. Rate-limit and
 * payload rejections write the offending IP into the same blacklist, so while the first check is
 * enabled its later requests stop there. Every rejection is logged through one helper that also
 * forwards the event to two other engines.
 */
package com.example.security

import com.example.data.model.BlacklistedIpEntry
import com.example.data.model.FirewallConfig
import com.example.data.model.PricingConfig
import com.example.data.model.SecurityLayerInfo
import com.example.data.model.SecurityThreatEvent
import com.example.data.model.SecurityThreatType
import com.example.data.model.ThreatSeverity
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object ApplicationFirewallEngine {

    /**
     * Result of inspectRequest; when allowed is true the other fields stay null, otherwise they
     * carry the rejecting check's label, the user-facing message and the logged event.
     */
    data class FirewallDecision(
        val allowed: Boolean,
        val blockedByModule: String? = null,
        val reason: String? = null,
        val threatEvent: SecurityThreatEvent? = null
    )

    /**
     * Volatile so a config swapped in by updateConfig is seen by other threads; the object is only
     * ever replaced, never mutated, so a reader that copies it into a local sees one consistent
     * set of flags.
     */
    @Volatile
    private var currentConfig: FirewallConfig = FirewallConfig(true, true, true, 20, 10)

    // IP Blacklist Storage
    private val blacklistedIps = ConcurrentHashMap<String, BlacklistedIpEntry>()

    // DDoS Rate Limit Tracking: Map<IP Address, List<Request Timestamps>>
    private val ipRequestTimestamps = ConcurrentHashMap<String, MutableList<Long>>()

    // Firewall Telemetry & Logs
    private val firewallEventLog = CopyOnWriteArrayList<SecurityThreatEvent>()
    /**
     * These counters are incremented only by inspectRequest and set only by seeding and
     * resetForTesting.
     */
    private val wafBlockedCounter = AtomicInteger(0)
    private val ddosDroppedCounter = AtomicInteger(0)
    private val vpnBotBlockedCounter = AtomicInteger(0)
    private val totalPacketsCounter = AtomicInteger(0)

    // Compile precise Regex patterns for SQL Injection & XSS Scripts
    private val sqliAndXssPatterns = listOf(
        // SQL Injection Command Classes & Operators
        Regex("(?i)('\\s*or\\s*'1'\\s*=\\s*'1|--|;\\s*drop\\s+table|union\\s+select|insert\\s+into|delete\\s+from|xp_cmdshell|exec\\s*\\()"),
        // Cross-Site Scripting (HTML/JS Tags)
        Regex("(?i)(<script|javascript:|onerror\\s*=|onload\\s*=|<iframe|document\\.cookie|eval\\s*\\(|alert\\s*\\()"),
        // Path Traversal & System File Access
        Regex("(?i)(\\.\\./\\.\\./|/etc/passwd|/bin/sh)")
    )

    // Blocked Bot & VPN User Agent Keywords
    private val blockedUserAgentKeywords = listOf(
        "sqlmap", "nikto", "nmap", "masscan", "zgrab", "python-requests", "curl/", "wget/",
        "headlesschrome", "phantomjs", "tor-exit-node", "anonymous-vpn-proxy", "evil-botnet"
    )

    /**
     * Runs on first access to the object, so the seeded entries and counters exist before any
     * public call.
     */
    init {
        seedInitialFirewallState()
    }

    /**
     * Seeded entries and counters exist only until resetForTesting, which clears everything and
     * does not call this again.
     */
    private fun seedInitialFirewallState() {
        // Pre-seed a couple of blacklisted IPs
        blacklistedIps["203.0.113.45"] = BlacklistedIpEntry(
            ipAddress = "203.0.113.45",
            reason = "Known Tor Exit & Automated Credential Stuffing Node",
            blockedBy = "Layer-8 Firewall Pre-Rule"
        )
        blacklistedIps["203.0.113.156"] = BlacklistedIpEntry(
            ipAddress = "203.0.113.156",
            reason = "SQLMap Scanner & WAF Injection Probe",
            blockedBy = "Layer-8 WAF Auto-Block"
        )

        // Pre-seed some blocked metrics
        wafBlockedCounter.set(3)
        ddosDroppedCounter.set(4)
        vpnBotBlockedCounter.set(2)
        totalPacketsCounter.set(148)
    }

    fun getConfig(): FirewallConfig {
        return currentConfig
    }

    /**
     * Each flag defaults to its current value, so a caller can change one flag by name; the
     * rate-limit numbers cannot be set here and are carried over unchanged by copy.
     */
    fun updateConfig(
        wafSqlXssEnabled: Boolean = currentConfig.wafSqlXssEnabled,
        ddosRateLimitEnabled: Boolean = currentConfig.ddosRateLimitEnabled,
        vpnBotBlockerEnabled: Boolean = currentConfig.vpnBotBlockerEnabled
    ): FirewallConfig {
        currentConfig = currentConfig.copy(
            wafSqlXssEnabled = wafSqlXssEnabled,
            ddosRateLimitEnabled = ddosRateLimitEnabled,
            vpnBotBlockerEnabled = vpnBotBlockerEnabled,
            updatedAt = PricingConfig.currentTimestamp()
        )
        return currentConfig
    }

    fun getBlacklistedIps(): List<BlacklistedIpEntry> {
        // Returns a sorted snapshot, newest first; blockedAt is never passed when entries are
        // built here, so it comes from the entry's own default.
        return blacklistedIps.values.sortedByDescending { it.blockedAt }
    }

    /**
     * An existing key is overwritten, so re-blacklisting an IP replaces its reason and source and
     * still returns true; only a blank IP after trimming returns false, and a blank reason gets
     * default text.
     */
    fun addBlacklistedIp(ipAddress: String, reason: String, addedBy: String = "Admin Firewall Console"): Boolean {
        val cleanIp = ipAddress.trim()
        if (cleanIp.isBlank()) return false
        blacklistedIps[cleanIp] = BlacklistedIpEntry(
            ipAddress = cleanIp,
            reason = reason.ifBlank { "Manually blocked by Admin in Firewall Console" },
            blockedBy = addedBy
        )
        return true
    }

    /**
     * Trims the same way as addBlacklistedIp so keys match; false when the IP was not listed. The
     * IP's timestamps stay in ipRequestTimestamps, so a request soon after removal can be
     * blacklisted again if its window is still full.
     */
    fun removeBlacklistedIp(ipAddress: String): Boolean {
        val cleanIp = ipAddress.trim()
        return blacklistedIps.remove(cleanIp) != null
    }

    /**
     * Trims before lookup, matching how keys are stored.
     */
    fun isIpBlacklisted(ipAddress: String): Boolean {
        return blacklistedIps.containsKey(ipAddress.trim())
    }

    fun getWafBlockedCount(): Int = wafBlockedCounter.get()
    fun getDdosDroppedCount(): Int = ddosDroppedCounter.get()
    fun getVpnBotBlockedCount(): Int = vpnBotBlockedCounter.get()
    fun getTotalPacketsInspected(): Int = totalPacketsCounter.get()

    /**
     * Returns a copy so callers cannot change the log; order is newest first because events are
     * inserted at index 0.
     */
    fun getFirewallEvents(): List<SecurityThreatEvent> = firewallEventLog.toList()

    /**
     * Inspect Inbound API Request packet through the firewall layers.
     * Returns [FirewallDecision] (allowed = false if packet is dropped by any layer)
     */
    fun inspectRequest(
        endpoint: String,
        payloadFields: List<String>,
        clientIp: String = "10.0.2.15",
        userAgent: String = "QuickDelivery-Android-Official/1.0",
        isVpnOrProxyTunnel: Boolean = false
    ): FirewallDecision {
        // Counted before any check, so the total includes rejected requests.
        totalPacketsCounter.incrementAndGet()
        // A blank IP is treated as loopback, so all such requests share one blacklist key and one
        // rate-limit bucket.
        val sourceIp = clientIp.trim().ifBlank { "127.0.0.1" }
        // Read once so a concurrent updateConfig cannot switch checks partway through this
        // request.
        val config = currentConfig

        // 1. IP Blacklist & DDoS Rate Limit Layer
        if (config.ddosRateLimitEnabled) {
            // Check IP blacklist
            val blackEntry = blacklistedIps[sourceIp]
            // The blacklist is consulted only inside this branch, so with rate limiting disabled a
            // blacklisted IP is not stopped here; these drops count toward ddosDroppedCounter.
            if (blackEntry != null) {
                ddosDroppedCounter.incrementAndGet()
                val event = recordFirewallEvent(
                    threatType = SecurityThreatType.BLACKLISTED_IP_ATTEMPT,
                    severity = ThreatSeverity.CRITICAL,
                    actor = "Blacklisted IP ($sourceIp)",
                    ip = sourceIp,
                    rule = "Firewall IP Blacklist Drop on $endpoint: ${blackEntry.reason}",
                    action = "PACKET_DROPPED_BY_IP_FIREWALL"
                )
                return FirewallDecision(
                    allowed = false,
                    blockedByModule = "IP Blacklist Firewall",
                    reason = "Firewall Block: Access denied for blacklisted IP $sourceIp (${blackEntry.reason}).",
                    threatEvent = event
                )
            }

            // Rate Limit tracking & DDoS detection
            val now = System.currentTimeMillis()
            // For example, rateWindowSeconds of 10 gives a window of 10000 ms.
            val windowMs = config.rateWindowSeconds * 1000L
            // Kotlin's getOrPut on a ConcurrentMap inserts through putIfAbsent, so concurrent
            // first requests from one IP end up sharing one list; lists are never removed except
            // by resetForTesting.
            val timestampsInWindow = ipRequestTimestamps.getOrPut(sourceIp) { mutableListOf() }
            
            // Locks the per-IP list so pruning, the size check and the add act as one step; the
            // list is a plain mutable list with no thread safety of its own.
            synchronized(timestampsInWindow) {
                // Clean up old expired timestamps outside of the rate window
                timestampsInWindow.removeAll { (now - it) > windowMs }

                // With a limit of 20 and a 10 s window, twenty kept timestamps reject the
                // twenty-first request, and the rejected request's time is not added. A timestamp
                // exactly windowMs old survives pruning because the removal test is strictly
                // greater.
                if (timestampsInWindow.size >= config.maxRequestsPerWindow) {
                    // DDoS Triggered! Auto-blacklist the IP
                    ddosDroppedCounter.incrementAndGet()
                    // Once listed, later requests from this IP return at the blacklist check above
                    // and never reach this list again until the entry is removed.
                    addBlacklistedIp(
                        ipAddress = sourceIp,
                        reason = "DDoS Rate-Limit Exceeded: >${config.maxRequestsPerWindow} requests in ${config.rateWindowSeconds}s on $endpoint",
                        addedBy = "Layer-8 DDoS Auto-Shield"
                    )
                    // Called while the per-IP lock is held, so the forwarding inside
                    // recordFirewallEvent also runs under it. The count in the rule adds one for
                    // the current request.
                    val event = recordFirewallEvent(
                        threatType = SecurityThreatType.DDOS_RATE_LIMIT_BREACH,
                        severity = ThreatSeverity.CRITICAL,
                        actor = "DDoS Flood Source ($sourceIp)",
                        ip = sourceIp,
                        rule = "Rate limit exceeded (${timestampsInWindow.size + 1} reqs / ${config.rateWindowSeconds}s) on $endpoint",
                        action = "PACKET_DROPPED & IP_AUTO_BLACKLISTED"
                    )
                    return FirewallDecision(
                        allowed = false,
                        blockedByModule = "DDoS Rate-Limit Firewall",
                        reason = "Firewall DDoS Protection: Too many requests from IP $sourceIp. IP has been rate-limited and blacklisted.",
                        threatEvent = event
                    )
                } else {
                    // The timestamp is recorded here even if a later check rejects this request,
                    // so rejected requests still use up the rate budget.
                    timestampsInWindow.add(now)
                }
            }
        }

        // 2. VPN & Bot User-Agent Blocker Layer
        if (config.vpnBotBlockerEnabled) {
            // Locale.US keeps lowercasing independent of the device locale, which matters for
            // letters such as I; the keywords are already lowercase, so the substring match is
            // case-insensitive.
            val lowerUa = userAgent.lowercase(Locale.US)
            val matchedKeyword = blockedUserAgentKeywords.firstOrNull { lowerUa.contains(it) }
            // When both the tunnel flag and a keyword apply, the message reports the tunnel.
            if (isVpnOrProxyTunnel || matchedKeyword != null) {
                vpnBotBlockedCounter.incrementAndGet()
                val reasonString = if (isVpnOrProxyTunnel) {
                    "Anonymous VPN / Proxy tunnel detected on $endpoint"
                } else {
                    "Malicious bot/scanner User-Agent '$matchedKeyword' detected on $endpoint"
                }
                // The user agent is cut to 36 characters for the actor label.
                val event = recordFirewallEvent(
                    threatType = SecurityThreatType.VPN_BOT_AGENT_BLOCKED,
                    severity = ThreatSeverity.HIGH,
                    actor = "UA: ${userAgent.take(36)}",
                    ip = sourceIp,
                    rule = reasonString,
                    action = "BOT_SESSION_DROPPED_BY_FIREWALL"
                )
                return FirewallDecision(
                    allowed = false,
                    blockedByModule = "VPN & Bot User-Agent Firewall",
                    reason = "Firewall Bot/VPN Shield: Request blocked ($reasonString).",
                    threatEvent = event
                )
            }
        }

        // 3. Web Application Firewall (SQLi & XSS) Layer
        if (config.wafSqlXssEnabled) {
            // Fields are scanned in list order; the first field matching any pattern ends the
            // scan, and containsMatchIn finds a match anywhere in the field, with case ignored
            // through the pattern's own flag.
            for (field in payloadFields) {
                val matchedPattern = sqliAndXssPatterns.firstOrNull { it.containsMatchIn(field) }
                if (matchedPattern != null) {
                    wafBlockedCounter.incrementAndGet()
                    // Auto-blacklist attacker IP for SQLi/XSS attempts
                    addBlacklistedIp(
                        ipAddress = sourceIp,
                        reason = "WAF SQLi/XSS payload injection attempt on $endpoint",
                        addedBy = "Layer-8 WAF Auto-Block"
                    )
                    // Only the first 45 characters of the offending field go into the log.
                    val payloadSnippet = field.take(45)
                    val event = recordFirewallEvent(
                        threatType = SecurityThreatType.WAF_SQLI_XSS_ATTACK,
                        severity = ThreatSeverity.CRITICAL,
                        actor = "Attacker Payload ($sourceIp)",
                        ip = sourceIp,
                        rule = "WAF blocked malicious SQLi/XSS payload on $endpoint: \"$payloadSnippet\"",
                        action = "PAYLOAD_SANITIZED & IP_BLACKLISTED"
                    )
                    return FirewallDecision(
                        allowed = false,
                        blockedByModule = "WAF SQLi/XSS Blocker",
                        reason = "WAF Security Block: Malicious SQL Injection or Script payload detected and blocked.",
                        threatEvent = event
                    )
                }
            }
        }

        // All firewall layers passed, allow request
        return FirewallDecision(allowed = true)
    }

    /**
     * Builds an event whose id is "FW-" plus a random UUID, prepends it to the log and forwards it
     * to AntiAbuseSecurityEngine and OrderAlertSoundManager on the caller's thread before
     * returning it.
     */
    private fun recordFirewallEvent(
        threatType: SecurityThreatType,
        severity: ThreatSeverity,
        actor: String,
        ip: String,
        rule: String,
        action: String
    ): SecurityThreatEvent {
        val event = SecurityThreatEvent(
            eventId = "FW-" + UUID.randomUUID().toString(),
            threatType = threatType,
            severity = severity,
            actorIdentifier = actor,
            actorIpOrDevice = ip,
            detectedRule = rule,
            actionTaken = action
        )
        // Each insert into a CopyOnWriteArrayList copies its backing array; index 0 keeps the
        // newest-first order that getFirewallEvents relies on.
        firewallEventLog.add(0, event) // Newest at the top

        // Also register into Anti-Abuse Engine events
        AntiAbuseSecurityEngine.recordExternalThreatEvent(event)

        // Notify the alert sound manager about the detected attack
        OrderAlertSoundManager.notifySecurityAttackDetected(event)

        return event
    }

    /**
     * Layers 1 to 7 are fixed text; only layer 8 reflects the config, reporting ACTIVE when at
     * least one of the three flags is on and BYPASSED only when all three are off.
     */
    fun getEightLayerSecurityCatalog(): List<SecurityLayerInfo> {
        val cfg = currentConfig
        return listOf(
            SecurityLayerInfo(
                1, 
                "Layer 1: OTP Auth & Mandatory Terms Gate", 
                "SHA-256 hashed 6-digit OTPs, 5-min expiry, 5-attempt cap & mandatory T&C consent on Signup"
            ),
            SecurityLayerInfo(
                2, 
                "Layer 2: Admin Multi-Factor Vault", 
                "Admin Email + SHA-256 PIN + Master Security Key with brute-force lockout after 5 fails"
            ),
            SecurityLayerInfo(
                3, 
                "Layer 3: HMAC-SHA256 Request Signing", 
                "Canonical METHOD|PATH|TIMESTAMP|NONCE|BODY_SHA256 cryptographic signature verification"
            ),
            SecurityLayerInfo(
                4, 
                "Layer 4: Anti-Replay Nonce Window", 
                "Atomic UUID nonce cache + 5-minute timestamp drift guard against packet replay"
            ),
            SecurityLayerInfo(
                5, 
                "Layer 5: Integer-Paise Fare Seal", 
                "HMAC-SHA256 seal over distance, customer total, 20% commission & 80% rider earning"
            ),
            SecurityLayerInfo(
                6, 
                "Layer 6: Anti-Abuse & Fake-Order Shield", 
                "Auto-blocks >3 orders/60s, >3 ghost orders & <12s duplicate coordinate replay bursts"
            ),
            SecurityLayerInfo(
                7, 
                "Layer 7: Dual Handover OTP Verification", 
                "4-digit Pickup OTP & 4-digit Drop OTP required before 80% Rider wallet settlement"
            ),
            SecurityLayerInfo(
                8, 
                "Layer 8: Application & Network Firewall (WAF)", 
                "SQLi/XSS WAF (${if (cfg.wafSqlXssEnabled) "ON" else "OFF"}) • DDoS & IP Blacklist (${if (cfg.ddosRateLimitEnabled) "ON" else "OFF"}) • VPN/Bot Blocker (${if (!cfg.vpnBotBlockerEnabled) "OFF" else "ON"})",
                if (cfg.wafSqlXssEnabled || cfg.ddosRateLimitEnabled || cfg.vpnBotBlockerEnabled) "ACTIVE" else "BYPASSED"
            )
        )
    }

    /**
     * Uses the no-argument FirewallConfig defaults instead of the explicit values the field starts
     * with, and does not re-seed, so the blacklist, log and counters all start empty afterward.
     */
    fun resetForTesting() {
        currentConfig = FirewallConfig()
        blacklistedIps.clear()
        ipRequestTimestamps.clear()
        firewallEventLog.clear()
        wafBlockedCounter.set(0)
        ddosDroppedCounter.set(0)
        vpnBotBlockedCounter.set(0)
        totalPacketsCounter.set(0)
    }
}
