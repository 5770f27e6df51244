/*
 * Robolectric tests that drive AdminMainActivity through Compose test tags and then check the
 * shared state in QuickDeliveryOperationsManager. Before each test, the Firebase app is
 * initialised, both the admin session and Firebase Auth are signed out, and the admin PIN flag is
 * reset. After each test the flag is reset again, because it lives in a shared object that later
 * tests also read. The first test runs refused and admitted sign-ins through the typed e-mail
 * field and then the Google sheet. The second test saves a session and a PIN before launch, so the
 * activity opens on its lock.
 */
package com.example

import android.content.Context
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.cloud.QuickDeliveryFirebaseInitializer
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AdminMainActivity's allowlist gate (typed e-mail and Google sign-in) and its PIN lock. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdminMainActivityTest {

    /**
     * The empty rule starts no activity itself. Each test launches AdminMainActivity with
     * ActivityScenario, so it can seed the session and PIN before the activity reads them.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * This is a getter, so every use asks ApplicationProvider again rather than holding a
     * reference between tests.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Copies the current remote feature flags and changes only adminSecurityPin, so every other
     * flag keeps its value. setPin("") is the reset used by both hooks.
     */
    private fun setPin(pin: String) {
        val flags = QuickDeliveryOperationsManager.remoteFeatureFlags.value
        QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(context, flags.copy(adminSecurityPin = pin))
    }

    /**
     * ensureInitialized runs first because Firebase.auth needs the default Firebase app to exist
     * before signOut can be called on it.
     */
    @Before
    fun signedOut() {
        QuickDeliveryFirebaseInitializer.ensureInitialized(context)
        QuickDeliveryOperationsManager.signOutAdminSession(context)
        Firebase.auth.signOut()
        setPin("")
    }

    @After
    fun noPin() = setPin("")

    /**
     * Opens the Google account sheet, replaces the e-mail rather than appending to it (so repeated
     * calls don't stack text), continues, and then waits for idle so the sign-in outcome is on
     * screen before the caller asserts.
     */
    private fun googleSignIn(email: String) {
        compose.onNodeWithTag("google_sign_in_btn").performClick()
        compose.onNodeWithTag("google_account_email_input").performTextReplacement(email)
        compose.onNodeWithTag("google_account_continue_btn").performClick()
        compose.waitForIdle()
    }

    @Test
    fun gateRefusesAccountsOffTheAllowlistAndAdmitsAnAllowlistedGoogleAccount() {
        // use closes the scenario even when an assertion inside fails.
        ActivityScenario.launch(AdminMainActivity::class.java).use {
            compose.onNodeWithTag("admin_login_email_input").performTextInput("intruder@mail.example")
            compose.onNodeWithTag("admin_verify_email_signin_btn").performClick()
            compose.onNodeWithText("Access Denied: Only allowlisted Admin emails are permitted.").assertExists()
            // The allowlisted address is still refused when typed alone. The message says a Google
            // sign-in for that account is needed first.
            compose.onNodeWithTag("admin_login_email_input").performTextReplacement("owner.admin@mail.example")
            compose.onNodeWithTag("admin_verify_email_signin_btn").performClick()
            compose.onNodeWithText("Access Denied: Sign in with the allowlisted Admin account for this email first.").assertExists()
            // Neither typed attempt creates an admin session.
            assertNull(QuickDeliveryOperationsManager.signedInAdminEmail.value)

            googleSignIn("intruder@mail.example")
            compose.onNodeWithText("Access Denied (intruder@mail.example): Not in Quick Delivery Admin allowlist.").assertExists()
            // A refused Google account leaves no Firebase user behind and no admin session.
            assertNull(Firebase.auth.currentUser)
            assertNull(QuickDeliveryOperationsManager.signedInAdminEmail.value)

            // A malformed address gets its own format error rather than the allowlist message.
            googleSignIn("not an e-mail")
            compose.onNodeWithText("The e-mail address is badly formatted.").assertExists()

            googleSignIn("owner.admin@mail.example")
            compose.onNodeWithTag("admin_enterprise_control_center").assertExists()
            // The sync bar stands above the console, not under it.
            val bar = compose.onNodeWithText("orders synced", substring = true).getBoundsInRoot()
            assertTrue(compose.onNodeWithText("Device Permissions", substring = true).getBoundsInRoot().top >= bar.bottom)
            // Only the allowlisted Google sign-in records the admin e-mail in the shared session
            // state.
            assertEquals("owner.admin@mail.example", QuickDeliveryOperationsManager.signedInAdminEmail.value)
        }
    }

    @Test
    fun pinLockRefusesAWrongPinUnlocksOnTheRightOneAndSignOutReturnsToTheGate() {
        // The session and PIN are stored before launch, so the activity opens on the PIN card
        // instead of the allowlist gate.
        QuickDeliveryOperationsManager.saveSignedInAdminSession(context, "owner.admin@mail.example")
        setPin("4321")
        ActivityScenario.launch(AdminMainActivity::class.java).use {
            compose.onNodeWithTag("admin_pin_unlock_card").assertExists()
            // 1111 differs from the stored 4321, so the submit below must be refused.
            compose.onNodeWithTag("admin_pin_unlock_input").performTextInput("1111")
            compose.onNodeWithTag("admin_pin_unlock_submit_btn").performClick()
            compose.onNodeWithText("Incorrect 4-digit Admin PIN").assertExists()
            compose.onNodeWithTag("admin_enterprise_control_center").assertDoesNotExist()

            // Replacing the input with the right PIN is enough to show the console; no submit
            // click follows.
            compose.onNodeWithTag("admin_pin_unlock_input").performTextReplacement("4321")
            compose.onNodeWithTag("admin_enterprise_control_center").assertExists()

            // Sign-out clears the saved session and brings back the allowlist login card.
            compose.onNodeWithTag("admin_sign_out_btn").performClick()
            compose.onNodeWithTag("admin_allowlist_login_card").assertExists()
            assertNull(QuickDeliveryOperationsManager.signedInAdminEmail.value)
        }
    }
}
