/*
 * Drives rider onboarding through the registration manager: sign-up gives NEEDS_KYC, a KYC
 * submission gives PENDING_APPROVAL, and an admin approval or rejection follows. The synthetic
 * document photo feeds the image quality verifier, and its isValid result is passed on as
 * autoKycVerified. Approval is checked against the shared order repository, where an approved
 * rider appears as a VERIFIED profile that can go online. setUp resets only the repository.
 */
package com.example.data.cloud

import android.graphics.Bitmap
import android.graphics.Color
import com.example.data.model.RiderVerificationStatus
import com.example.data.model.VehicleType
import com.example.data.repository.SharedOrderRepository
import com.example.data.repository.freshRepository
import com.example.data.repository.rider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rider sign-up, KYC submission with the photo-quality check, and the admin's approval into the fleet. */
@RunWith(RobolectricTestRunner::class)
class RiderRegistrationKycTest {

    /**
     * setUp does not reset this manager, and each test signs up with its own phone number.
     */
    private val registrations = RiderRegistrationApprovalManager
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var repo: SharedOrderRepository

    @Before
    fun setUp() {
        repo = freshRepository()
    }

    /** A 240x160 photo of print-like stripes: ink on paper, or both in the dark. */
    private fun documentPhoto(dark: Boolean = false): Bitmap {
        val (ink, paper) = if (dark) 5 to 50 else 30 to 225
        // Pixel i sits at column i % 240 and row i / 240, and the colour follows the parity of
        // column/3 + row/5. The result is blocks 3 pixels wide and 5 tall. For example, i = 0 is
        // ink, i = 3 is paper, and i = 1200 (row 5) is paper.
        val pixels = IntArray(240 * 160) { i -> if ((i % 240 / 3 + i / 240 / 5) % 2 == 0) ink else paper }
            .map { Color.rgb(it, it, it) }.toIntArray()
        return Bitmap.createBitmap(pixels, 240, 160, Bitmap.Config.ARGB_8888)
    }

    /**
     * The vehicle number is passed in lower case and the email is left empty; the asserts below
     * show how the stored record normalises these fields.
     */
    private fun submit(phone: String, photoCheckPassed: Boolean) = registrations.submitRiderKycDocuments(
        context, "Kyc Rider", phone, "", VehicleType.SCOOTER, "ka-01-ab-1234", "1234 5678 9012", "abcde1234f", "KA0120110012345",
        documentPhoto(), documentPhoto(), documentPhoto(), documentPhoto(), documentPhoto(), autoKycVerified = photoCheckPassed
    )

    @Test
    fun aTooDarkPhotoFailsTheQualityCheckAndAClearOnePasses() {
        val dark = RiderKycImageQualityVerifier.analyzeBitmap(KycDocFieldType.AADHAAR, documentPhoto(dark = true))
        val clear = RiderKycImageQualityVerifier.analyzeBitmap(KycDocFieldType.AADHAAR, documentPhoto())

        assertFalse(dark.isValid)
        assertTrue(dark.isTooDarkOrBright)
        assertTrue(clear.isValid)
        assertTrue(clear.structurePassed)
    }

    @Test
    fun aRiderWhosePhotosPassIsApprovedIntoTheFleet() {
        val signUp = registrations.onRiderNewSignUp(context, "Kyc Rider", "+91 98123 00011", "Kyc.Rider@mail.example")
        // The sign-up phone carries a country code and spaces, but the submission below uses the
        // bare ten digits and still lands on the same riderId.
        assertEquals(RiderApprovalWorkflowStatus.NEEDS_KYC, signUp.approvalStatus)
        val check = RiderKycImageQualityVerifier.analyzeBitmap(KycDocFieldType.DRIVING_LICENCE, documentPhoto())

        val submitted = submit("9812300011", check.isValid)

        assertEquals(RiderApprovalWorkflowStatus.PENDING_APPROVAL, submitted.approvalStatus)
        assertEquals(signUp.riderId, submitted.riderId)
        // The mixed-case email given at sign-up is stored in lower case, and the lower-case
        // vehicle number is stored in upper case.
        assertEquals("kyc.rider@mail.example", submitted.email)
        assertEquals("KA-01-AB-1234", submitted.vehicleNumber)
        // Signing up again with a known phone returns the existing record unchanged; it does not
        // start a new one.
        assertEquals(submitted, registrations.onRiderNewSignUp(context, "Kyc Rider", "9812300011", ""))

        // The riderKey from the submission is the handle the admin calls use.
        val approved = registrations.approveRiderByAdmin(context, submitted.riderKey)!!

        assertEquals(RiderApprovalWorkflowStatus.APPROVED, approved.approvalStatus)
        val profile = repo.rider(approved.riderId)
        assertEquals(RiderVerificationStatus.VERIFIED, profile.verificationStatus)
        assertEquals(VehicleType.SCOOTER, profile.vehicleType)
        // Approval creates the fleet profile with the submitted vehicle type, and that rider can
        // start a shift at once.
        assertTrue(repo.startOrResumeRiderShift(profile.riderId).getOrThrow().isOnline)
    }

    @Test
    fun failedPhotoChecksBlockApprovalAndARejectionSendsTheRiderBackToKyc() {
        val submitted = submit("9812300012", photoCheckPassed = false)

        // When the photo check failed, approval returns null and no fleet profile is created.
        assertNull(registrations.approveRiderByAdmin(context, submitted.riderKey))
        assertTrue(repo.riders.value.none { it.riderId == submitted.riderId })

        // A blank reason and a repeated field name are given here. The result still has a
        // non-blank reason, and the field list holds the name once.
        val rejected = registrations.rejectRiderByAdmin(context, submitted.riderKey, " ", listOf("AADHAAR", "AADHAAR"))!!
        assertEquals(RiderApprovalWorkflowStatus.REJECTED, rejected.approvalStatus)
        assertEquals(listOf("AADHAAR"), rejected.rejectedDocFields)
        assertTrue(rejected.rejectionReason.isNotBlank())
        // After a rejection, a fresh sign-up with the same phone starts again at NEEDS_KYC.
        assertEquals(RiderApprovalWorkflowStatus.NEEDS_KYC, registrations.onRiderNewSignUp(context, "Kyc Rider", "9812300012", "").approvalStatus)
    }
}
