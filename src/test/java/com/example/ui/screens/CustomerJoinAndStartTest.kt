/*
 * Covers the customer app's entry paths: first sign-up through the join gate, and a return visit
 * with a saved login that then logs out, signs back in and deletes the account. Sign-up needs a
 * real e-mail OTP round trip, so one LiveSyncTestServer is shared by the whole class. It starts
 * before the first test and stops after the last, and the app is pointed at it through a system
 * property only while the OTP is sent and checked. Login persistence is checked directly through
 * MotivationAndPromoManager, shared preferences and files in the app's storage, in addition to
 * what the screen shows.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.ui.test.assertTextContains
import com.example.data.cloud.LiveSyncTestServer
import com.example.ui.components.MotivationAndPromoManager
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The customer app's start: launch overlay, saved login, the join gate with the e-mail OTP, permissions, logout and delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CustomerJoinAndStartTest : CustomerScreenTestSupport() {

    @Test
    fun signUpNeedsPrivacyNameAndTheEmailOtpThenAsksForPermissions() {
        // Blanking the cached name, phone and e-mail means there is no saved login, so launch
        // lands on the sign-up gate.
        MotivationAndPromoManager.cachedCustomerName = ""
        MotivationAndPromoManager.cachedCustomerPhone = ""
        MotivationAndPromoManager.cachedCustomerEmail = ""
        launch()
        tag("join_submit_btn").tap()
        tag("join_error").assertTextContains("⚠️ Please check the Privacy Policy & Terms box above first to unlock Sign Up.")
        tag("join_privacy_checkbox").tap()
        tag("join_submit_btn").tap()
        tag("join_error").assertTextContains("⚠️ Enter your full name")

        typeInto("join_name", "Asha Verma")
        typeInto("join_phone", "9812345670")
        typeInto("join_email", "asha@mail.example")
        tag("join_submit_btn").tap()
        tag("join_error").assertTextContains("⚠️ Verify the Email OTP sent to asha@mail.example first.")

        // The sign-up e-mail OTP goes through the live-sync server stand-in, which prints the code.
        System.setProperty("quickdelivery.liveSyncUrl", server.url)
        try {
            tag("join_send_email_otp").tap()
            val code = awaitCode("asha@mail.example")
            settle(200, realMs = 300)
            typeInto("join_email_otp", code)
            tag("join_verify_email_otp").tap()
            settle(200, realMs = 1000)
        } finally {
            System.clearProperty("quickdelivery.liveSyncUrl")
        }
        assertShown("✓ asha@mail.example")
        tag("join_submit_btn").tap()

        // No permission is granted yet: the permissions step with the app's permission card comes next.
        assertShown("Permissions Required to Continue")
        tag("customer_permissions_card_root").assertExists()
        tag("customer_permissions_continue").tap()
        assertShown("Step 1 • Route & Vehicle")

        // Keep me signed in saved the login where the next start restores it.
        MotivationAndPromoManager.customerAuthenticatedInSession = false
        MotivationAndPromoManager.restoreSavedLoginFromPhoneStorage(app)
        assertTrue(MotivationAndPromoManager.customerAuthenticatedInSession)
        assertEquals("Asha Verma", MotivationAndPromoManager.cachedCustomerName)
        // The saved login and its token stay in the app's own storage.
        assertFalse(File(app.getExternalFilesDir("login_backup"), "quick_delivery_customer_login_backup.json").exists())
    }

    @Test
    fun savedLoginOpensTheAppAfterTheLaunchOverlayThenLogoutAndDeleteAccount() {
        grantAllPermissions()
        savedLogin("Meera Nair", "9822113344", "meera@mail.example")
        // The overlay is on at first and gone after settle(2000), so the first screen shows only
        // once it closes.
        launch(showLaunchOverlay = true)
        tag("customer_launch_overlay").assertExists()
        settle(2000)
        tag("customer_launch_overlay").assertDoesNotExist()
        assertShown("Step 1 • Route & Vehicle")

        tag("customer_menu_btn").tap()
        tag("drawer_logout").tap()
        assertShown("Logout of Quick Delivery?")
        tag("logout_confirm_btn").tap()
        val prefs = app.getSharedPreferences("quick_delivery_user_auth_prefs", Context.MODE_PRIVATE)
        // The default of true means this passes only when the key is present and set to false.
        assertFalse(prefs.getBoolean("customer_logged_in", true))
        // The gate opens on the sign-in tab; the saved account signs back in with its phone.
        assertShown("Sign In & Continue →")
        tag("join_identifier").assertExists()
        tag("join_privacy_checkbox").tap()
        typeInto("join_identifier", "9822113344")
        tag("join_submit_btn").tap()
        // Sign-in is refused until an OTP has been sent to the identifier.
        tag("join_error").assertTextContains("⚠️ Send the OTP to 9822113344 first.")
        tag("join_signin_send_otp").tap()
        // No code is typed after the send; the next submit completes sign-in and the drawer shows
        // the saved name.
        tag("join_submit_btn").tap()
        tag("customer_menu_btn").tap()
        assertShown("Meera Nair")

        tag("drawer_delete_account").tap()
        tag("delete_account_confirm_btn").tap()
        assertShown("New User • Sign Up")
        // Deleting the account removes the saved phone from preferences and the login backup file
        // from filesDir.
        assertFalse(prefs.contains("customer_phone"))
        assertFalse(File(app.filesDir, "quick_delivery_customer_login_backup.json").exists())
    }

    /**
     * Polls the server for the code sent to this address, settling the UI between tries, and stops
     * after 100 tries. The error message includes the server's text output to help trace a missing
     * e-mail.
     */
    private fun awaitCode(email: String): String {
        repeat(100) {
            server.lastCodeSentTo(email)?.let { return it }
            settle(16, realMs = 100)
        }
        throw AssertionError("no OTP e-mail for $email in the server output:\n$server")
    }

    companion object {
        /**
         * One server for all tests in the class, set up in startServer and shut down in
         * stopServer.
         */
        private lateinit var server: LiveSyncTestServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = LiveSyncTestServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }
}
