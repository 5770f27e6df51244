/*
 * Checks that the admin flags keep their rupee limits through a toJson, string and fromJson round
 * trip, and that the comma lists of peak hours and PIN codes are split and matched.
 */
package com.example.data.cloud

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin's remote flags as they are saved, loaded and synced (toJson/fromJson), and their comma lists. */
@RunWith(RobolectricTestRunner::class)
class RemoteFeatureFlagsTest {

    @Test
    fun codLimitAndHelperFeeSurviveSaveAndLoad() {
        val saved = AdminRemoteFeatureFlags(maxCodLimitInr = 5000, helperFeeInr = 120)

        // The round trip passes through toString and a fresh JSONObject, so fromJson reads only
        // what toJson wrote.
        val loaded = AdminRemoteFeatureFlags.fromJson(JSONObject(saved.toJson().toString()))

        assertEquals(5000, loaded.maxCodLimitInr)
        assertEquals(120, loaded.helperFeeInr)
    }

    @Test
    fun peakWindowsAndPinCodeListsSplitOnCommas() {
        val flags = AdminRemoteFeatureFlags(peakTimeSlotsCsv = "08-10, 18-21", serviceablePinCodesCsv = "560001, 560002")

        assertTrue(flags.isCurrentHourInPeakWindow(8))
        assertTrue(flags.isCurrentHourInPeakWindow(19))
        assertFalse(flags.isCurrentHourInPeakWindow(12))
        // Hour 8 passes and 21 fails, so a window's start hour counts and its end hour does not.
        // The space after each comma does not stop "560002" from matching.
        assertFalse(flags.isCurrentHourInPeakWindow(21))
        assertTrue(flags.isPinCodeAllowed("560002"))
        assertFalse(flags.isPinCodeAllowed("400001"))
    }
}
