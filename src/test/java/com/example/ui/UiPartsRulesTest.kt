/*
 * Calls the helpers behind the admin, customer and rider screens directly, with no UI rendered:
 * admin masking, the rider status label, document expiry severity, remote flags applied to booking
 * options, rider feedback averages and tip merging, and the terms catalog. Each test feeds in a
 * few inputs and checks the exact output, so the expected strings record the formats the screens
 * show. The feedback test names its rider after the running test method, so ratings stored by
 * other tests cannot mix into its averages.
 */
package com.example.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.data.cloud.AdminRemoteFeatureFlags
import com.example.data.cloud.B2bDukaanAccountRecord
import com.example.data.cloud.B2bDukaanStatus
import com.example.data.cloud.DocExpirySeverity
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.RiderProfile
import com.example.data.model.RiderVerificationStatus
import com.example.ui.components.RiderFeedbackManager
import com.example.ui.components.TermsAndConditionsCatalog
import com.example.ui.components.maskDocForAdmin
import com.example.ui.components.maskPhoneForAdmin
import com.example.ui.components.runtimeStatusLabel
import com.example.ui.screens.applyRemoteFeatureFlagsToOrderOptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules in ui/ parts that the admin, customer and rider jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class UiPartsRulesTest {

    /**
     * Supplies the running method's name, which the feedback test uses to build a rider id of its
     * own.
     */
    @get:Rule
    val testName = TestName()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun adminCardsMaskPhonesAndDocumentsWithoutThePiiPermission() {
        // Without the permission, the phone keeps its leading + and its last four digits, and each
        // character in between becomes X: "+919876543210" gives + then eight X then 3210.
        assertEquals("+XXXXXXXX3210", maskPhoneForAdmin("+919876543210", hasSensitivePiiPermission = false))
        assertEquals("+919876543210", maskPhoneForAdmin("+919876543210", hasSensitivePiiPermission = true))
        // Document masking keeps the hyphens and the last four characters and turns each earlier
        // character into X. "ABCDE1234F" has ten characters, so six X are followed by "234F".
        assertEquals("XX-XX-XX-4455", maskDocForAdmin("KA-01-EQ-4455", hasSensitivePiiPermission = false))
        assertEquals("XXXXXX234F", maskDocForAdmin("ABCDE1234F", hasSensitivePiiPermission = false))
        assertEquals("ABCDE1234F", maskDocForAdmin("ABCDE1234F", hasSensitivePiiPermission = true))
        // A three-character phone comes back unchanged.
        assertEquals("321", maskPhoneForAdmin("321", hasSensitivePiiPermission = false))
    }

    @Test
    fun riderStatusChipPutsKycFirstThenSuspensionThenOnline() {
        val rider = RiderProfile(riderId = "RIDER-9", name = "Ravi", mobile = "9876543210")
        // A default rider shows ONLINE. A blocked account and a rejected KYC both show SUSPENDED,
        // but a KYC under verification outranks the block and shows PENDING KYC.
        assertEquals("ONLINE", rider.runtimeStatusLabel())
        assertEquals("OFFLINE", rider.copy(isOnline = false).runtimeStatusLabel())
        assertEquals("SUSPENDED", rider.copy(accountStatus = "BLOCKED").runtimeStatusLabel())
        assertEquals("SUSPENDED", rider.copy(verificationStatus = RiderVerificationStatus.REJECTED).runtimeStatusLabel())
        assertEquals("PENDING KYC", rider.copy(verificationStatus = RiderVerificationStatus.UNDER_VERIFICATION, accountStatus = "BLOCKED").runtimeStatusLabel())
    }

    @Test
    fun docExpirySeverityOfTheAdminExpiryCard() {
        // Builds yyyy-MM-dd dates relative to today, so the cases hold on any run date.
        fun inDays(days: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.time)
        val severity = QuickDeliveryOperationsManager::computeDocExpirySeverity
        // 30 days ahead is valid, 3 days ahead is expiring soon and 2 days past is expired. A
        // blank value and the day/month/year form "31/12/2030" both give NOT_SET.
        assertEquals(DocExpirySeverity.VALID, severity(inDays(30)))
        assertEquals(DocExpirySeverity.EXPIRING_SOON, severity(inDays(3)))
        assertEquals(DocExpirySeverity.EXPIRED, severity(inDays(-2)))
        assertEquals(DocExpirySeverity.NOT_SET, severity(" "))
        assertEquals(DocExpirySeverity.NOT_SET, severity("31/12/2030"))
    }

    @Test
    fun remoteFlagsSwitchOffBookingOptionsAndPostpaidNeedsCredit() {
        // Six booking-option switches, passed in this order to
        // applyRemoteFeatureFlagsToOrderOptions along with the payment method.
        val options = List(6) { mutableStateOf(true) }
        val payment = mutableStateOf(CustomerPaymentMethod.CASH_ON_DELIVERY)
        // A credit limit of 500 with 100 used leaves 400 of credit.
        val account = B2bDukaanAccountRecord(
            accountId = "B2B-1", shopName = "Kirana", ownerName = "Ravi", ownerPhone = "9876543210",
            pickupAddress = "12 MG Road", status = B2bDukaanStatus.APPROVED, approvedCreditLimitInr = 500, usedCreditInr = 100.0
        )
        fun apply(flags: AdminRemoteFeatureFlags, total: Double, codAllowed: Boolean) = runBlocking {
            applyRemoteFeatureFlagsToOrderOptions(account, total, codAllowed, mutableStateOf(flags),
                options[0], options[1], options[2], options[3], options[4], options[5], payment)
        }

        // A total of 400 fits the 400 of credit, so with postpaid enabled every option stays on
        // and cash on delivery is kept.
        apply(AdminRemoteFeatureFlags(b2bPostpaidEnabled = true), total = 400.0, codAllowed = true)
        assertEquals(List(6) { true }, options.map { it.value })
        assertEquals(CustomerPaymentMethod.CASH_ON_DELIVERY, payment.value)

        // A total of 400.5 is past the credit, and cash on delivery is not allowed: the sixth
        // option goes off and payment moves to GATEWAY_UPI.
        apply(AdminRemoteFeatureFlags(b2bPostpaidEnabled = true), total = 400.5, codAllowed = false)
        assertEquals(listOf(true, true, true, true, true, false), options.map { it.value })
        assertEquals(CustomerPaymentMethod.GATEWAY_UPI, payment.value)

        // Five flags are switched off, and b2bPostpaidEnabled is left at its default. All six
        // options end up off even though the total of 10 fits the credit.
        apply(AdminRemoteFeatureFlags(scheduledDeliveryEnabled = false, multiDropEnabled = false, parcelInsuranceEnabled = false,
            helperAddonEnabled = false, referralWalletEnabled = false), total = 10.0, codAllowed = true)
        assertEquals(List(6) { false }, options.map { it.value })
    }

    @Test
    fun riderRatingAverageAndMergedTipsOnlyRise() {
        val rider = "RIDER-${testName.methodName}"
        // A rider with no feedback averages 4.9.
        assertEquals(4.9, RiderFeedbackManager.averageRatingForRider(rider), 0.0)
        RiderFeedbackManager.submitFeedback(context, "$rider-o1", rider, "Ravi", "Asha", 5, emptyList(), "", tipAmountInr = 20)
        RiderFeedbackManager.submitFeedback(context, "$rider-o2", rider, "Ravi", "Asha", 9, emptyList(), "")
        RiderFeedbackManager.submitFeedback(context, "$rider-o3", rider, "Ravi", "Asha", 2, emptyList(), "")
        // Ratings of 5, 9 and 2 average 4.0, which fits only if the 9 counts as 5: (5 + 5 + 2) /
        // 3.
        assertEquals(4.0, RiderFeedbackManager.averageRatingForRider(rider), 1e-9)

        // The incoming tip of 10 for o1 is below the stored 20, so 20 stays; o2 had no tip, so it
        // takes 30. hasRating false leaves the average at 4.0.
        val incoming = JSONArray()
            .put(JSONObject().put("orderId", "$rider-o1").put("tipAmountInr", 10).put("hasRating", false))
            .put(JSONObject().put("orderId", "$rider-o2").put("tipAmountInr", 30).put("hasRating", false))
        RiderFeedbackManager.mergeRatingsAndTipsFromJsonArray(context, incoming)
        assertEquals(20, RiderFeedbackManager.getTipForOrder("$rider-o1"))
        assertEquals(30, RiderFeedbackManager.getTipForOrder("$rider-o2"))
        assertEquals(4.0, RiderFeedbackManager.averageRatingForRider(rider), 1e-9)
    }

    @Test
    fun termsScreenShowsRiderTermsOnlyInThePartnerApp() {
        // assertSame checks the catalog returns the very list objects. "Quick Delivery Partner"
        // and "rider app" both get the rider clauses, and plain "Quick Delivery" gets the customer
        // clauses.
        assertSame(TermsAndConditionsCatalog.riderTermsClauses, TermsAndConditionsCatalog.clausesForApp("Quick Delivery Partner"))
        assertSame(TermsAndConditionsCatalog.riderTermsClauses, TermsAndConditionsCatalog.clausesForApp("rider app"))
        assertSame(TermsAndConditionsCatalog.customerTermsClauses, TermsAndConditionsCatalog.clausesForApp("Quick Delivery"))
    }
}
