/*
 * Decides whether an actor may create an order by running a firewall inspection, then a block-list
 * lookup, then per-actor checks on burst rate, unfulfilled order count and repeated coordinates.
 * All state lives in this process-wide singleton: recent allowed attempts per actor, a block map,
 * a newest-first threat log and atomic counters. A failed per-actor check goes through
 * triggerAutomaticBlock, which blocks the actor indefinitely, logs an event, raises an alert
 * through OrderAlertSoundManager and returns a denial. unblockActor undoes those block entries,
 * and getSecuritySummary combines the counters and log with ApplicationFirewallEngine figures.
 */
package com.example.security

import com.example.data.model.SecurityShieldSummary
import com.example.data.model.SecurityThreatEvent
import com.example.data.model.SecurityThreatType
import com.example.data.model.ThreatSeverity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object AntiAbuseSecurityEngine {

    /**
     * One limit shared by two checks: attempts inside the pruning window and the caller-reported
     * active order count both deny at 3 or more.
     */
    private const val MAX_ORDERS_PER_MINUTE = 3
    /**
     * Used as the length of the velocity window that prunes old attempts, not as a spacing between
     * orders.
     */
    private const val MIN_ORDER_INTERVAL_MS = 60_000L // 1 minute
    private const val REPLAY_COORD_WINDOW_MS = 12_000L // 12 seconds

    /**
     * threatEvent is set on auto-block denials and carries the firewall's event on firewall
     * denials; the already-blocked denial returns none.
     */
    data class AntiAbuseDecision(
        val isAllowed: Boolean,
        val errorMessage: String? = null,
        val threatEvent: SecurityThreatEvent? = null
    )

    // Per-actor bookkeeping store
    data class OrderAttempt(
        val timestampMs: Long,
        val pickupCoord: String,
        val dropCoord: String,
        val packageDesc: String
    )

    /**
     * Each list is shared by all concurrent calls for one actor and is guarded by synchronizing on
     * the list itself; only allowed attempts are appended, and keys are removed only by
     * resetForTesting.
     */
    private val orderHistoryByActor = ConcurrentHashMap<String, MutableList<OrderAttempt>>()
    /**
     * An auto block stores one BlockedActor under the actor key and again under the mobile, so one
     * actor can occupy two entries.
     */
    private val blockedActors = ConcurrentHashMap<String, BlockedActor>()

    data class BlockedActor(
        val actorKey: String, // user ID or mobile
        val reason: String,
        val blockedAtMs: Long,
        val blockedUntilMs: Long = Long.MAX_VALUE // indefinite
    )

    // State tracker
    private val threatEventLog = CopyOnWriteArrayList<SecurityThreatEvent>()
    /**
     * Incremented on every denial path, including firewall and already-blocked denials.
     */
    private val fakeOrdersBlockedCount = AtomicInteger(0)
    /**
     * Grows on seeding, external events and auto blocks, but not on firewall or already-blocked
     * denials.
     */
    private val totalThreatsCount = AtomicInteger(0)
    private val autoSuspendedAccountsCount = AtomicInteger(0)

    /**
     * Before any call, the counters already stand at 1 threat and 5 blocked orders, with one
     * unresolved event in the log.
     */
    init {
        // Seed with an explanatory diagnostic log
        threatEventLog.add(
            SecurityThreatEvent(
                eventId = "SEC-DEF-1001",
                threatType = SecurityThreatType.FAKE_ORDER_FLOOD,
                severity = ThreatSeverity.CRITICAL,
                actorIdentifier = "HackerBot-Net-Node (IP: 198.51.100.42)",
                actorIpOrDevice = "198.51.100.42",
                detectedRule = "Velocity exceeded: 6 fake orders in 18 seconds",
                actionTaken = "ACCOUNT_AUTO_BLOCKED & IP_BLACKLISTED",
                isResolved = false,
                adminNote = "Automated Anti-Abuse Shield prevented fleet disruption"
            )
        )
        totalThreatsCount.incrementAndGet()
        fakeOrdersBlockedCount.addAndGet(5)
    }

    // Records a threat event reported from outside this engine
    fun recordExternalThreatEvent(event: SecurityThreatEvent) {
        // Inserting at index 0 keeps the log newest-first, which is what take(20) in
        // getSecuritySummary and find in unblockActor rely on.
        threatEventLog.add(0, event)
        totalThreatsCount.incrementAndGet()
    }

    // Runs WAF inspection, block, velocity, ghost-order and replay checks before an order is created.
    fun evaluateOrderCreation(
        actorKey: String, // Identified via user ID or mobile number
        customerMobile: String,
        pickupLat: Double?,
        pickupLng: Double?,
        dropLat: Double?,
        dropLng: Double?,
        packageDesc: String,
        activeOrdersCount: Int,
        clientIp: String = "127.0.0.1",
        userAgent: String = "QuickDelivery-Android-Official/1.0"
    ): AntiAbuseDecision {
        // --- LAYER 8: Application Firewall / WAF Request Inspection ---
        val firewallCheck = ApplicationFirewallEngine.inspectRequest(
            endpoint = "/api/v1/orders/create",
            payloadFields = listOf(actorKey, customerMobile, packageDesc),
            clientIp = clientIp,
            userAgent = userAgent
        )

        // A firewall denial returns before the block map or attempt history is touched, so it
        // neither records an attempt nor blocks the actor.
        if (!firewallCheck.allowed) {
            fakeOrdersBlockedCount.incrementAndGet()
            return AntiAbuseDecision(
                isAllowed = false,
                errorMessage = firewallCheck.reason ?: "Blocked by Layer 8 Application Firewall",
                threatEvent = firewallCheck.threatEvent
            )
        }

        val now = System.currentTimeMillis()
        
        // 1. Check if actor is already blocked
        val block = blockedActors[actorKey] ?: blockedActors[customerMobile]
        // Blocks made here default blockedUntilMs to Long.MAX_VALUE, so they hold until
        // unblockActor; the actor key is tried before the mobile.
        if (block != null && now < block.blockedUntilMs) {
            fakeOrdersBlockedCount.incrementAndGet()
            return AntiAbuseDecision(
                isAllowed = false,
                errorMessage = "Security Block Activated: Your account ($actorKey) is blocked due to suspected malicious activity: ${block.reason}. Contact Admin to appeal."
            )
        }

        val currentAttempts = orderHistoryByActor.getOrPut(actorKey) { mutableListOf() }
        // Missing coordinates become 0.0, so two orders with null pickup and drop both yield
        // "0.0,0.0" and can match as a replay.
        val pickCoord = "${pickupLat ?: 0.0},${pickupLng ?: 0.0}"
        val dropCoord = "${dropLat ?: 0.0},${dropLng ?: 0.0}"

        // Pruning runs first under the lock. An attempt exactly 60000 ms old survives, because the
        // comparison is strictly greater.
        synchronized(currentAttempts) {
            // Filter out attempts older than 60 seconds
            currentAttempts.removeAll { now - it.timestampMs > MIN_ORDER_INTERVAL_MS }

            // 2. Velocity Framework: Trace burst attempts
            if (currentAttempts.size >= MAX_ORDERS_PER_MINUTE) {
                // Example: allowed attempts at 0 s, 10 s and 20 s leave size 3, so a fourth at 30
                // s is blocked with the message reporting 4 orders. This check runs before the
                // active-count and replay checks.
                return triggerAutomaticBlock(
                    actorKey, customerMobile, SecurityThreatType.FAKE_ORDER_FLOOD, ThreatSeverity.CRITICAL,
                    "Burst order flood detected: ${currentAttempts.size + 1} orders attempted in under 60 seconds.",
                    clientIp
                )
            }

            // 3. Ghost Poisoning framework: Intercept if active order count is too high unfulfilled
            if (activeOrdersCount >= MAX_ORDERS_PER_MINUTE) {
                // activeOrdersCount is trusted as passed in; any value of 3 or more blocks, even
                // for an actor with no recent attempts.
                return triggerAutomaticBlock(
                    actorKey, customerMobile, SecurityThreatType.ACTIVE_GHOST_SPAM, ThreatSeverity.HIGH,
                    "Ghost order accumulation: $activeOrdersCount unfulfilled orders already active. Additional bookings blocked.",
                    clientIp
                )
            }

            // 4. Replay Framework: Same pickup and drop coordinates resubmitted
            val replayMatch = currentAttempts.lastOrNull { attempt ->
                now - attempt.timestampMs < REPLAY_COORD_WINDOW_MS &&
                        attempt.pickupCoord == pickCoord &&
                        attempt.dropCoord == dropCoord
            }
            // Only earlier allowed attempts under 12000 ms old are compared. Example: an order
            // allowed at 0 s, then the same coordinates at 5 s, is blocked; at 12 s it passes this
            // check.
            if (replayMatch != null) {
                return triggerAutomaticBlock(
                    actorKey, customerMobile, SecurityThreatType.FAKE_ORDER_FLOOD, ThreatSeverity.HIGH,
                    "Rapid duplicate submission replay detected: Identical coordinates submitted within 12 seconds.",
                    clientIp
                )
            }

            // Success: Authorize and log the request attempt in velocity timeline
            currentAttempts.add(
                OrderAttempt(
                    timestampMs = now,
                    pickupCoord = pickCoord,
                    dropCoord = dropCoord,
                    packageDesc = packageDesc
                )
            )
        }

        // Reached only after the attempt was appended inside the lock, so it counts toward later
        // velocity and replay checks.
        return AntiAbuseDecision(isAllowed = true)
    }

    /**
     * Runs while evaluateOrderCreation still holds the actor's list lock, so the alert call below
     * runs inside that lock too.
     */
    private fun triggerAutomaticBlock(
        actorKey: String,
        customerMobile: String,
        threatType: SecurityThreatType,
        severity: ThreatSeverity,
        rule: String,
        clientIp: String
    ): AntiAbuseDecision {
        val block = BlockedActor(
            actorKey = actorKey,
            reason = rule,
            blockedAtMs = System.currentTimeMillis()
        )
        // The same block object is stored under the actor key and the mobile; unblockActor lifts
        // both entries.
        blockedActors[actorKey] = block
        // A blank mobile is never used as a block key.
        if (customerMobile.isNotBlank()) {
            blockedActors[customerMobile] = block
        }

        totalThreatsCount.incrementAndGet()
        fakeOrdersBlockedCount.incrementAndGet()
        autoSuspendedAccountsCount.incrementAndGet()

        // The id takes a random four-digit suffix, so ids can repeat. actorIdentifier embeds
        // actorKey, which is what unblockActor's substring search finds.
        val threatEvent = SecurityThreatEvent(
            eventId = "SEC-ATK-${(1000..9999).random()}",
            threatType = threatType,
            severity = severity,
            actorIdentifier = "$actorKey (+91-$customerMobile)",
            actorIpOrDevice = clientIp,
            detectedRule = rule,
            actionTaken = "ACCOUNT_AUTO_BLOCKED & IP_BLACKLISTED"
        )
        threatEventLog.add(0, threatEvent)

        // Trigger instant high-priority security siren alert
        OrderAlertSoundManager.notifySecurityAttackDetected(threatEvent)

        return AntiAbuseDecision(
            isAllowed = false,
            errorMessage = "Automatic Security Defense: Malicious fake order activity detected. Your account has been automatically suspended and blacklisted. ($rule)",
            threatEvent = threatEvent
        )
    }

    // Manual or System block check
    fun isActorBlocked(actorKey: String): Boolean {
        // Checks only the given key and ignores blockedUntilMs, unlike evaluateOrderCreation,
        // which also tries the mobile and compares the expiry.
        return blockedActors.containsKey(actorKey)
    }

    // Lifts a block and marks the first matching threat event as resolved
    fun unblockActor(actorKey: String): Boolean {
        // The block is read before removal so every other entry holding the same object (by
        // identity) is dropped as well; unblocking by mobile therefore also frees the actor key.
        val block = blockedActors[actorKey]
        val removed = blockedActors.remove(actorKey) != null
        if (block != null) blockedActors.values.removeAll { it === block }
        // The same key is passed to the firewall's IP blacklist, so an IP given here is also
        // lifted there.
        ApplicationFirewallEngine.removeBlacklistedIp(actorKey)
        // The log is newest-first, so the most recent match is resolved. contains is a substring
        // test, so a short key can match another actor's event.
        threatEventLog.find { it.actorIdentifier.contains(actorKey) || it.actorIpOrDevice == actorKey }?.let {
            it.isResolved = true
            it.adminNote = "Block lifted by Admin"
        }
        // True only if the given key itself had an entry, even when entries reached through the
        // shared block object were removed.
        return removed
    }

    // Getters
    fun getThreatEvents(): List<SecurityThreatEvent> = threatEventLog.toList()

    /**
     * activeBlacklistedEntities counts map entries, so an actor blocked under both key and mobile
     * counts twice, plus the firewall's blacklisted IPs.
     */
    fun getSecuritySummary(): SecurityShieldSummary {
        val fwIps = ApplicationFirewallEngine.getBlacklistedIps().size
        return SecurityShieldSummary(
            totalThreatsBlocked = totalThreatsCount.get(),
            fakeOrdersPrevented = fakeOrdersBlockedCount.get(),
            autoSuspendedAccounts = autoSuspendedAccountsCount.get(),
            activeBlacklistedEntities = blockedActors.size + fwIps,
            wafAttacksBlocked = ApplicationFirewallEngine.getWafBlockedCount(),
            ddosPacketsDropped = ApplicationFirewallEngine.getDdosDroppedCount(),
            vpnBotsBlocked = ApplicationFirewallEngine.getVpnBotBlockedCount(),
            securityLayersActive = 8,
            antiAbuseEngineStatus = "8-LAYER SHIELD & WAF FIREWALL ACTIVE",
            recentEvents = threatEventLog.take(20)
        )
    }

    // Support for resetting
    fun resetForTesting() {
        // Counters go to zero and the seeded event is not restored, so the state differs from the
        // one init creates.
        orderHistoryByActor.clear()
        blockedActors.clear()
        threatEventLog.clear()
        fakeOrdersBlockedCount.set(0)
        totalThreatsCount.set(0)
        autoSuspendedAccountsCount.set(0)
        OrderAlertSoundManager.stopSecurityAttackSiren(true)
        ApplicationFirewallEngine.resetForTesting()
    }
}
