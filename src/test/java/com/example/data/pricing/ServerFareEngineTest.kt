/*
 * Checks the fare engine's weight tiers, its default bike quote and its check of a fare sent by
 * the client, all at the default rates.
 */
package com.example.data.pricing

import com.example.data.model.PackageDetails
import com.example.data.model.VehicleType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerFareEngineTest {

    @After
    fun restoreDefaultRates() {
        // ServerFareEngine holds its rates as shared state, so each test ends by restoring the
        // defaults.
        ServerFareEngine.resetToDefaults()
    }

    @Test
    fun weightChargeFollowsTheTiersFromTheTierBase() {
        assertEquals(40.0, ServerFareEngine.calculateWeightCharge("1"), 0.0)
        assertEquals(100.0, ServerFareEngine.calculateWeightCharge("5"), 0.0)
        // The weights 5, 7 and 10 kg give 100, 140 and 200, which is 20 per kilogram in that
        // range.
        assertEquals(140.0, ServerFareEngine.calculateWeightCharge("7"), 0.0)
        assertEquals(200.0, ServerFareEngine.calculateWeightCharge("10"), 0.0)
        assertEquals(450.0, ServerFareEngine.calculateWeightCharge("20"), 0.0)
        assertEquals(650.0, ServerFareEngine.calculateWeightCharge("50"), 0.0)
        // A weight that does not parse as a number is charged like 1 kg.
        assertEquals(40.0, ServerFareEngine.calculateWeightCharge("heavy"), 0.0)
    }

    @Test
    fun bikeQuoteWithoutCoordinatesChargesFiveKmAndSplitsInPaise() {
        // No coordinates: the flat 5 km. 35 base + 5 km x 13 + 40 for 1 kg = 140, plus 5% GST.
        val quote = ServerFareEngine.calculateQuote(
            null, null, null, null, PackageDetails(weightKg = "1"), VehicleType.BIKE
        )
        assertEquals(5.0, quote.distance, 0.0)
        assertEquals("₹147.00", quote.totalAmount)
        // Commission is 20% of the 140 before GST, that is 28. The rider gets 140 − 28 = 112, and
        // GST of 7 brings the total to 147.
        assertEquals("₹28.00 (20%)", quote.platformCommission)
        assertEquals("₹112.00", quote.riderEarning)
        assertEquals("₹7.00 (5% GST)", quote.otherFees)
    }

    @Test
    fun clientTotalIsCheckedAgainstTheServerQuote() {
        val pkg = PackageDetails(weightKg = "1")
        assertTrue(
            ServerFareEngine.validateAndComputeAuthoritativeFare(
                null, null, null, null, pkg, VehicleType.BIKE, clientSuppliedTotalInr = 147.0
            ).isSuccess
        )
        // A total of 99 against the server's 147 fails with a SecurityException rather than a
        // plain error.
        val tampered = ServerFareEngine.validateAndComputeAuthoritativeFare(
            null, null, null, null, pkg, VehicleType.BIKE, clientSuppliedTotalInr = 99.0
        )
        assertTrue(tampered.exceptionOrNull() is SecurityException)
    }
}
