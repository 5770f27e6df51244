/*
 * Drives the request firewall, the anti-abuse engine and the shared repository's admin security
 * calls, then checks each refusal's module name and threat type. setUp clears the anti-abuse
 * engine, resets the repository singleton's orders and state, and issues the admin preview token
 * that every admin call here passes. inspect sends one field through
 * ApplicationFirewallEngine.inspectRequest against the order-creation path. attempt asks
 * AntiAbuseSecurityEngine.evaluateOrderCreation about one order whose drop latitude moves by 0.001
 * for each route number. Engine state carries from call to call within a test, so the order of
 * calls matters: earlier requests count toward later refusals.
 */
package com.example.security

import com.example.data.model.SecurityThreatType
import com.example.data.repository.SharedOrderRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Firewall inspection, the blacklist, anti-abuse blocks, the threat summary and unblocking (the admin console's calls). */
@RunWith(RobolectricTestRunner::class)
class FirewallAndAbuseTest {

    /**
     * Fetched through getInstance and reset in setUp, so orders and blacklist entries from an
     * earlier test do not carry into this one.
     */
    private lateinit var repo: SharedOrderRepository
    private lateinit var admin: String

    @Before
    fun setUp() {
        // Clears the engine's per-actor history before anything runs, so an actor blocked in an
        // earlier test is not refused here.
        AntiAbuseSecurityEngine.resetForTesting()
        repo = SharedOrderRepository.getInstance(RuntimeEnvironment.getApplication()).apply { resetOrdersAndStateForTesting() }
        // Every repository admin call below needs this token.
        admin = repo.issueAdminPreviewSessionToken()
    }

    /**
     * The user agent defaults to the app's own, so only the IP and the field decide the outcome;
     * the scanner test passes its own agent.
     */
    private fun inspect(ip: String, field: String, userAgent: String = "QuickDelivery-Android-Official/1.0") =
        ApplicationFirewallEngine.inspectRequest("/api/v1/orders/create", listOf(field), ip, userAgent)

    /** An order attempt by [actor] on route [n] (the drop moves with n). */
    private fun attempt(actor: String, mobile: String, n: Int, activeOrders: Int = 0) =
        AntiAbuseSecurityEngine.evaluateOrderCreation(actor, mobile, 12.9784, 77.6408, 12.9352 - n * 0.001, 77.6245, "Parcel", activeOrders)

    @Test
    fun aBlacklistedIpIsRefusedThenAllowedAfterRemoval() = runBlocking {
        // The IP is sent with spaces around it, and the returned list holds it trimmed, so the
        // repository trims input before storing it.
        val listed = repo.addBlacklistedIpAdmin(" 198.51.100.7 ", "Card testing", admin).getOrThrow()
        assertTrue(listed.any { it.ipAddress == "198.51.100.7" })

        val refused = inspect("198.51.100.7", "Books")
        assertFalse(refused.allowed)
        assertEquals("IP Blacklist Firewall", refused.blockedByModule)

        // Removal returns the updated list, and the same IP then passes inspection again.
        assertTrue(repo.removeBlacklistedIpAdmin("198.51.100.7", admin).getOrThrow().none { it.ipAddress == "198.51.100.7" })
        assertTrue(inspect("198.51.100.7", "Books").allowed)
    }

    @Test
    fun anInjectionPayloadIsRefusedAndBlacklistsItsSource() {
        // An always-true SQL condition is refused, and the next asserts show that its IP stays
        // refused even for a harmless field.
        val refused = inspect("198.51.100.8", "x' OR '1'='1")

        assertEquals("WAF SQLi/XSS Blocker", refused.blockedByModule)
        assertEquals(SecurityThreatType.WAF_SQLI_XSS_ATTACK, refused.threatEvent?.threatType)
        assertFalse(inspect("198.51.100.8", "Books").allowed)
        assertFalse(inspect("198.51.100.9", "<script>alert(1)</script>").allowed)
        // An ampersand in plain text is not taken as markup, so ordinary wording with symbols
        // passes.
        assertTrue(inspect("198.51.100.10", "Books & stationery").allowed)
    }

    @Test
    fun scannersAndRequestFloodsAreRefused() {
        assertEquals("VPN & Bot User-Agent Firewall", inspect("198.51.100.11", "Books", userAgent = "sqlmap/1.7").blockedByModule)

        // Twenty requests from one IP pass. The 21st is refused by the rate limit, the IP goes on
        // the blacklist, and a neighbouring IP is not affected.
        repeat(20) { assertTrue(inspect("198.51.100.12", "Books").allowed) }
        val flooded = inspect("198.51.100.12", "Books")

        assertEquals("DDoS Rate-Limit Firewall", flooded.blockedByModule)
        assertTrue(ApplicationFirewallEngine.isIpBlacklisted("198.51.100.12"))
        assertTrue(inspect("198.51.100.13", "Books").allowed)
    }

    @Test
    fun orderFloodsAndGhostOrdersBlockTheActor() {
        // One actor's orders on routes 0, 1 and 2 pass. The fourth, on route 3, is refused as a
        // flood and blocks the actor.
        repeat(3) { assertTrue(attempt("CUST-901", "9812345670", it).isAllowed) }

        val fourth = attempt("CUST-901", "9812345670", 3)

        assertFalse(fourth.isAllowed)
        assertEquals(SecurityThreatType.FAKE_ORDER_FLOOD, fourth.threatEvent?.threatType)
        assertTrue(AntiAbuseSecurityEngine.isActorBlocked("CUST-901"))
        // A new actor who already has 6 active orders is flagged as ghost spam on its very first
        // attempt.
        assertEquals(SecurityThreatType.ACTIVE_GHOST_SPAM, attempt("CUST-902", "9812345671", 0, activeOrders = 6).threatEvent?.threatType)
        assertTrue(attempt("CUST-903", "9812345672", 0).isAllowed)
    }

    @Test
    fun unblockLiftsTheBlockOnTheAccountAndItsMobile() = runBlocking {
        assertTrue(attempt("CUST-904", "9812345673", 1).isAllowed)
        // The same actor, mobile and route twice: the repeat is refused. The summary then counts
        // one suspended account and two blacklisted entities, and its newest event equals this
        // refusal's event.
        val replay = attempt("CUST-904", "9812345673", 1)
        assertFalse(replay.isAllowed)
        val summary = repo.fetchSecuritySummary(admin).getOrThrow()
        assertEquals(1, summary.autoSuspendedAccounts)
        assertEquals(2, summary.activeBlacklistedEntities)
        assertEquals(replay.threatEvent, summary.recentEvents.first())
        // The block covers later attempts too, even on a new route, until an admin lifts it.
        assertFalse(attempt("CUST-904", "9812345673", 2).isAllowed)

        // Unblocking clears both blacklisted entities, lets a new attempt through and marks the
        // actor's threat record resolved.
        val after = repo.unblockSecurityActor("CUST-904", admin).getOrThrow()

        assertEquals(0, after.activeBlacklistedEntities)
        assertTrue(attempt("CUST-904", "9812345673", 3).isAllowed)
        assertTrue(repo.fetchSecurityThreats(admin).getOrThrow().first { it.actorIdentifier.startsWith("CUST-904") }.isResolved)
    }
}
