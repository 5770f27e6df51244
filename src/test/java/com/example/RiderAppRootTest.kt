/*
 * Robolectric tests that launch RiderMainActivity fresh for each test. Before launch, the
 * anti-abuse engine and the shared order repository are reset, RIDER-101 is selected as the active
 * rider, and the camera permission is granted. Helpers find text fields by their label, read the
 * sandbox OTP from the login status line, and answer camera requests with a bitmap through the
 * shadow activity's result. One test refuses a wrong OTP before the right one logs in an existing
 * rider. The other takes a new number through sign-up, KYC photos, bank details and admin
 * approval, checking RiderRegistrationApprovalManager's record along the way.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.data.cloud.RiderApprovalWorkflowStatus
import com.example.data.cloud.RiderRegistrationApprovalManager
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.repository.SharedOrderRepository
import com.example.security.AntiAbuseSecurityEngine
import java.util.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** RiderMainActivity from its start: the mobile OTP login, and a new rider's sign-up with KYC and bank details. */
@RunWith(RobolectricTestRunner::class)
class RiderAppRootTest {

    /**
     * No activity comes from the rule; setUp launches it only after the shared state is reset.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Kept so that answerCamera can reach the activity's shadow and tearDown can close it.
     */
    private lateinit var scenario: ActivityScenario<RiderMainActivity>

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // Both resets run before launch, so the activity never sees orders or abuse counters left
        // over from an earlier test.
        AntiAbuseSecurityEngine.resetForTesting()
        SharedOrderRepository.getInstance(app).resetOrdersAndStateForTesting()
        AutomatedFairRiderAssignmentEngine.selectActiveRiderForPartnerApp("RIDER-101")
        // Granted before launch, so the KYC capture buttons lead to a started camera request that
        // answerCamera can answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        scenario = ActivityScenario.launch(RiderMainActivity::class.java)
    }

    /**
     * Closing after every test keeps one activity per test.
     */
    @After
    fun tearDown() = scenario.close()

    /**
     * hasText matches the whole text exactly, so a label like "OTP" does not pick up other texts
     * that contain it. The node is scrolled into view before typing.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    /** The OTP the sandbox sent, read from the login's status line "(Sandbox OTP: 123456)". */
    private fun sentOtp(): String {
        // The status node's Text entries are joined into one string before the regex looks for the
        // six digits.
        val status = compose.onNodeWithTag("rider_auth_status").fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()
        // The !! fails the test when the status line shows no sandbox OTP.
        return Regex("Sandbox OTP: (\\d{6})").find(status)!!.groupValues[1]
    }

    /**
     * Each test calls this once, so the terms checkbox is clicked once before Send OTP.
     */
    private fun requestOtp(mobile: String) {
        field("Mobile Number").performTextReplacement(mobile)
        compose.onNodeWithTag("rider_terms_checkbox").performClick()
        compose.onNodeWithText("Send OTP").performClick()
    }

    /**
     * Replacing the text lets a second verify overwrite the OTP typed by the first.
     */
    private fun verify(otp: String) {
        field("OTP").performTextReplacement(otp)
        compose.onNodeWithText("Verify OTP & Login").performClick()
    }

    /** Answers the pending camera request with [bitmap]. */
    private fun answerCamera(bitmap: Bitmap) {
        // Takes the next activity started for result and answers it with RESULT_OK and the bitmap
        // in the "data" extra, the extra a camera thumbnail result carries.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", bitmap))
        }
        // Waits for the result to reach the KYC screen before the caller asserts on it.
        compose.waitForIdle()
    }

    /** A photo with the fine, high-contrast detail of a printed card; each [seed] gives another picture. */
    private fun documentPhoto(seed: Long): Bitmap {
        // A seeded Random gives the same picture for the same seed.
        val random = Random(seed)
        val pixels = IntArray(320 * 240) { 0 }
        // The 320×240 image is split into 80×60 blocks of 4×4 pixels, each one grey level from 40
        // to 219. For example, block bx=1, by=2 fills rows 8 to 11 and columns 4 to 7, starting at
        // index 8*320+4 = 2564.
        for (by in 0 until 60) for (bx in 0 until 80) {
            val v = 40 + random.nextInt(180)
            for (y in 0 until 4) for (x in 0 until 4) pixels[(by * 4 + y) * 320 + bx * 4 + x] = Color.rgb(v, v, v)
        }
        return Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun riderLogsInWithTheMobileOtpAfterAWrongOneIsRefused() {
        requestOtp("9000000003")
        val otp = sentOtp()
        // Picks a six-digit code that can never equal the real OTP.
        verify(if (otp == "000000") "111111" else "000000")
        compose.onNodeWithText("OTP verification failed").assertExists()

        verify(otp)
        // After login the existing rider's name and the RIDER-101 line are shown.
        compose.onNodeWithText("Test Rider A").assertExists()
        compose.onNodeWithText("RIDER-101 •", substring = true).assertExists()
    }

    @Test
    fun newRiderSignsUpSubmitsKycSavesBankDetailsAndStartsAfterApproval() {
        val app = RuntimeEnvironment.getApplication()
        // A number with no rider yet, so verification leads on to sign-up.
        requestOtp("9123456780")
        verify(sentOtp())
        compose.onNodeWithText("Rider Sign Up & KYC").assertExists()
        field("Full Name").performTextReplacement("Ravi Kumar")
        field("Email").performTextReplacement("ravi.kumar@mail.example")
        compose.onNodeWithText("Sign Up as Rider").performClick()
        // Signing up alone leaves the record waiting for KYC.
        assertEquals(RiderApprovalWorkflowStatus.NEEDS_KYC, RiderRegistrationApprovalManager.getRecordForIdentity(app, "9123456780", null)!!.approvalStatus)

        field("Aadhaar Card Number").performTextReplacement("2345 6789 0123")
        field("PAN Card Number").performTextReplacement("ABCDE1234F")
        field("Driving Licence (DL) Number").performTextReplacement("KA0120230001234")
        field("Vehicle Registration (RC) Number").performTextReplacement("KA01AB1234")

        // A plain picture is refused with the verifier's message, then each document gets a clear photo.
        compose.onNodeWithText("📸 Capture Aadhaar Card").performScrollTo().performClick()
        // An evenly grey frame must be rejected by the photo verifier.
        answerCamera(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) })
        compose.onNodeWithText("Aadhaar Card photo appears blank or flat", substring = true).assertExists()
        // Labels and section tags share one order, and photo i gets seed i+1. After the grey
        // attempt the Aadhaar button may read "Retake", so either wording is matched.
        listOf("Aadhaar Card", "PAN Card", "Driving Licence", "Vehicle RC", "Live Selfie").forEachIndexed { i, label ->
            compose.onNode(hasText("Capture $label", substring = true) or hasText("Retake $label", substring = true)).performScrollTo().performClick()
            answerCamera(documentPhoto(i + 1L))
            compose.onNode(hasText("✅", substring = true) and hasAnyAncestor(hasTestTag("rider_kyc_${listOf("AADHAAR", "PAN", "DRIVING_LICENCE", "VEHICLE_RC", "LIVE_SELFIE")[i]}"))).assertExists()
        }
        // The zoom view for a captured photo must open and then be closed before submitting.
        compose.onNode(hasContentDescription("Zoom Aadhaar Card")).performScrollTo().performClick()
        compose.onNodeWithTag("rider_kyc_zoom_view").assertExists()
        compose.onNodeWithText("Close").performClick()

        compose.onNodeWithText("Submit KYC for Approval").performScrollTo().performClick()
        compose.onNodeWithText("KYC Under Review").assertExists()
        val record = RiderRegistrationApprovalManager.getRecordForIdentity(app, "9123456780", null)!!
        assertEquals(RiderApprovalWorkflowStatus.PENDING_APPROVAL, record.approvalStatus)
        // Submission marks the KYC as automatically verified and stores the selfie image.
        assertTrue(record.autoKycVerified && record.selfieImageBase64.isNotBlank())

        field("Account Holder Name").performTextReplacement("Ravi Kumar")
        field("Bank Name").performTextReplacement("SBI")
        field("Account Number").performTextReplacement("123456789012")
        field("Confirm Account Number").performTextReplacement("123456789012")
        field("IFSC Code").performTextReplacement("SBIN0001234")
        field("UPI ID").performTextReplacement("ravi@okaxis")
        compose.onNodeWithText("Save Bank Details").performScrollTo().performClick()
        // The saved account shows the bank name and the last four digits of 123456789012, which
        // are 9012.
        compose.onNodeWithText("✅ SBI •••• 9012", substring = true).assertExists()

        // Approval is applied directly through the manager, and the status check then picks it up.
        RiderRegistrationApprovalManager.approveRiderByAdmin(app, record.riderKey)
        compose.onNodeWithText("Check Approval Status").performScrollTo().performClick()
        compose.onNode(hasText("Ravi Kumar") and hasAnyAncestor(hasScrollAction())).assertExists()
        // The approved rider replaces RIDER-101, which setUp had selected, as the active rider.
        assertEquals(record.riderId, AutomatedFairRiderAssignmentEngine.selectedActiveRiderIdInApp.value)
    }
}
