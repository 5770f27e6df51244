/*
 * Checks CryptoSecurityEngine's session tokens and fare seals, and QuickDeliverySecurityGuard's
 * role tokens, text sanitiser and order-placement throttle. Each check signs or seals some values,
 * then changes one field and expects verification to fail. The guard's rate limits are cleared
 * before every test, because the placement throttle keeps per-account history between calls. The
 * throttle test passes explicit timestamps, so its windows never depend on the real clock.
 */
package com.example.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Session tokens, fare seals and the input guard. */
@RunWith(RobolectricTestRunner::class)
class SessionTokenAndGuardTest {

    private val guard = QuickDeliverySecurityGuard

    @Before
    fun setUp() {
        guard.resetRateLimitsForTesting()
    }

    @Test
    fun aSessionTokenCarriesItsRoleAndFailsWhenAlteredOrExpired() {
        // The token is issued with the lower-case role "rider" yet verifies against "RIDER", and
        // its text holds ":RIDER:", so the role is stored in upper case.
        val token = CryptoSecurityEngine.issueSessionToken("RIDER-101", "rider")

        assertTrue(CryptoSecurityEngine.verifyRoleToken(token, "RIDER"))
        assertFalse(CryptoSecurityEngine.verifyRoleToken(token, "ADMIN"))
        // Changing the role segment breaks the signature: the token is rejected, and no role is
        // read from it.
        val escalated = token.replace(":RIDER:", ":ADMIN:")
        assertFalse(CryptoSecurityEngine.verifySessionToken(escalated))
        assertNull(CryptoSecurityEngine.extractTokenRole(escalated))
        // A ttl of -1 ms makes the token expire as soon as it is issued.
        assertFalse(CryptoSecurityEngine.verifySessionToken(CryptoSecurityEngine.issueSessionToken("RIDER-101", "RIDER", ttlMs = -1)))
    }

    @Test
    fun aFareSealBreaksWhenAnyFareFieldChanges() {
        // The seal covers the order id and all four numbers. Changing the last amount (112 to
        // 119), the first (5.0 to 5.5) or the id each breaks it.
        val seal = CryptoSecurityEngine.computeOrderFareSeal("QD-1001", 5.0, 147.0, 28.0, 112.0)

        assertTrue(CryptoSecurityEngine.verifyOrderFareSeal("QD-1001", 5.0, 147.0, 28.0, 112.0, seal))
        assertFalse(CryptoSecurityEngine.verifyOrderFareSeal("QD-1001", 5.0, 147.0, 28.0, 119.0, seal))
        assertFalse(CryptoSecurityEngine.verifyOrderFareSeal("QD-1001", 5.5, 147.0, 28.0, 112.0, seal))
        assertFalse(CryptoSecurityEngine.verifyOrderFareSeal("QD-1002", 5.0, 147.0, 28.0, 112.0, seal))
    }

    @Test
    fun aRoleSessionTokenIsBoundToItsRoleIdentityAndSignature() {
        val context = RuntimeEnvironment.getApplication()
        // The token verifies against "+91 90000 00003" although it was issued for "9000000003", so
        // phones are compared in a normalised form. A different number or role fails.
        val token = guard.issueRoleSessionToken(context, "rider", "Test Rider A", "9000000003", "rider.a@mail.example")

        assertTrue(guard.verifyRoleSessionToken(context, token, "RIDER", expectedPhone = "+91 90000 00003"))
        assertFalse(guard.verifyRoleSessionToken(context, token, "admin"))
        assertFalse(guard.verifyRoleSessionToken(context, token, "rider", expectedPhone = "9000000004"))
        // Flips only the last character, so the token differs in its signature alone.
        val badSignature = token.dropLast(1) + (if (token.last() == '0') '1' else '0')
        assertFalse(guard.verifyRoleSessionToken(context, badSignature, "rider"))
        // Issued 31 days in the past, the token is rejected, so a role token's allowed age is
        // shorter than that.
        val old = guard.issueRoleSessionToken(context, "rider", "Test Rider A", "9000000003", "", System.currentTimeMillis() - 31L * 24 * 3600 * 1000)
        assertFalse(guard.verifyRoleSessionToken(context, old, "rider"))
    }

    @Test
    fun noSqlOperatorsAreStrippedFromFreeText() {
        // "$ne" and "$where" are removed and the spaces around them collapse to one, but "$5"
        // stays, so a dollar sign followed by a digit is kept.
        assertEquals("Flat 4 near gate", guard.sanitizeText("Flat 4 \$ne \$where near gate"))
        assertEquals("Tip \$5 at gate", guard.sanitizeText("Tip \$5 at gate"))
    }

    @Test
    fun orderPlacementIsThrottledPerAccount() {
        // At t the order passes. The same route at t+7 s, even in other letter case, fails; at t+8
        // s it passes. Three new stops at t+9 s make five accepted orders, and Stop 4 at t+10 s is
        // refused. For another account, 5 active pending orders refuse the order and 4 allow it.
        val t = 1_000_000L
        assertTrue(guard.checkAndRecordOrderPlacement("CUST-1", "MG Road", "HSR", "BIKE", nowEpochMs = t).isSuccess)
        assertTrue(guard.checkAndRecordOrderPlacement("CUST-1", "mg road", "HSR", "bike", nowEpochMs = t + 7_000).isFailure)
        assertTrue(guard.checkAndRecordOrderPlacement("CUST-1", "MG Road", "HSR", "BIKE", nowEpochMs = t + 8_000).isSuccess)
        (1..3).forEach { assertTrue(guard.checkAndRecordOrderPlacement("CUST-1", "Stop $it", "HSR", "BIKE", nowEpochMs = t + 9_000).isSuccess) }

        assertTrue(guard.checkAndRecordOrderPlacement("CUST-1", "Stop 4", "HSR", "BIKE", nowEpochMs = t + 10_000).isFailure)
        assertTrue(guard.checkAndRecordOrderPlacement("CUST-2", "Stop 4", "HSR", "BIKE", activePendingOrdersCount = 5, nowEpochMs = t).isFailure)
        assertTrue(guard.checkAndRecordOrderPlacement("CUST-2", "Stop 4", "HSR", "BIKE", activePendingOrdersCount = 4, nowEpochMs = t).isSuccess)
    }
}
