/*
 * Robolectric tests for MainActivity's unified hub, started by an Android compose rule before each
 * test. The @After hook puts the locked phone role back to "UNIFIED", resets the language to
 * English and clears the customer session flag, because all three live in shared objects that
 * outlast a test. The tests open each role branch in turn, switch the hub language, run the
 * three-apps self-check, and push an order message. That last test follows the posted
 * notification's tap back into the running activity, onto the customer's tracking tab.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.model.AddressDetails
import com.example.data.model.PackageDetails
import com.example.data.model.PackageType
import com.example.data.model.VehicleType
import com.example.data.repository.SharedOrderRepository
import com.example.security.AppPermissionManager
import com.example.ui.components.FcmOrderNotificationManager
import com.example.ui.components.MotivationAndPromoManager
import com.example.ui.components.QuickDeliveryFirebaseMessagingService
import com.example.ui.components.ThreeAppsLiveTestManager
import com.example.ui.i18n.AppLanguageManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity with no role locked: the all-in-one hub and the notification tap back into the app. */
@RunWith(RobolectricTestRunner::class)
class QuickDeliveryUnifiedHubTest {

    /**
     * Launches MainActivity before each test and exposes it as compose.activity, which the
     * UI-thread calls below pass in.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun backToHub() {
        // Both calls take the activity and change what it shows, so they run on the UI thread.
        compose.runOnUiThread {
            MultiPhoneLiveSyncManager.setLockedPhoneRole(compose.activity, "UNIFIED")
            AppLanguageManager.resetToEnglishForTesting(compose.activity)
        }
        MotivationAndPromoManager.customerAuthenticatedInSession = false
    }

    @Test
    fun choosingEachRoleOpensItsBranch() {
        // Each role is paired with a matcher for a node that its branch shows once opened.
        val branchScreens = mapOf(
            "CUSTOMER" to hasText("Quick Delivery"),
            "RIDER" to hasTestTag("rider_main_list"),
            "ADMIN" to hasTestTag("admin_enterprise_control_center")
        )
        // Each pass clicks hub_open_<role>, checks that the role is locked and the hub is gone,
        // then unlocks back to "UNIFIED" so the next role starts from the hub again.
        for ((role, branchScreen) in branchScreens) {
            compose.onNodeWithTag("hub_open_$role").performScrollTo().performClick()
            assertEquals(role, MultiPhoneLiveSyncManager.lockedPhoneRole.value)
            compose.onNodeWithTag("unified_hub_root").assertDoesNotExist()
            // onAllNodes(...).onFirst() accepts a matcher that hits several nodes, as the plain
            // "Quick Delivery" text may.
            compose.onAllNodes(branchScreen).onFirst().assertExists()
            compose.runOnUiThread { MultiPhoneLiveSyncManager.setLockedPhoneRole(compose.activity, "UNIFIED") }
            compose.onNodeWithTag("unified_hub_root").assertExists()
        }
    }

    @Test
    fun languageChangeChangesTheHubTexts() {
        // The English tagline is shown before the language switch.
        compose.onNodeWithText("FAST. SIMPLE. SECURE.").assertIsDisplayed()
        compose.onNodeWithTag("top_language_switcher_pill").performClick()
        // Choosing Hindi from the language dialog should retranslate the hub in place.
        compose.onNodeWithTag("dialog_select_lang_hi").performClick()
        compose.onNodeWithText("तेज़. आसान. सुरक्षित.").assertIsDisplayed()
        // The English tagline must be replaced, not merely joined by the Hindi one.
        compose.onNodeWithText("FAST. SIMPLE. SECURE.").assertDoesNotExist()
    }

    @Test
    fun threeAppsCheckYieldsItsReport() {
        // The click returns after Compose is idle, and latestReport must already hold a report by
        // then; !! fails the test if it doesn't.
        compose.onNodeWithTag("hub_three_apps_check").performScrollTo().performClick()
        val report = ThreeAppsLiveTestManager.latestReport.value!!
        // The self-check produces exactly 11 checks.
        assertEquals(11, report.checks.size)
        compose.onNodeWithText(report.executedAtLabel, substring = true).performScrollTo().assertIsDisplayed()
        // Every check gets its own node tagged hub_check_<checkNumber>.
        report.checks.forEach { check -> compose.onNodeWithTag("hub_check_${check.checkNumber}").assertExists() }
    }

    @Test
    fun pushedOrderMessagePostsANotificationWhoseTapReachesTheOrder() {
        // Notification, location and camera permissions are granted on the application's shadow
        // before the order is created and the message arrives.
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA
        )
        // Runs after the grants so that AppPermissionManager inspects the permissions already
        // granted.
        AppPermissionManager.inspectPermissions(app)
        // An order of this customer, who is signed in on this phone.
        val order = SharedOrderRepository.getInstance(app).createCustomerOrder(
            customerId = "CUST-8801",
            customerName = "Hub Tester",
            customerPhone = "9000000077",
            pickupAddress = AddressDetails("Indiranagar 100ft Road, Bengaluru", "Metro Gate", "Hub Tester", "9000000077", 12.9784, 77.6408),
            dropAddress = AddressDetails("Koramangala 4th Block, Bengaluru", "Sony World Signal", "Receiver", "9000000078", 12.9352, 77.6245),
            packageDetails = PackageDetails(packageType = PackageType.DOCUMENTS, weightKg = "1", description = "Hub test papers"),
            vehicleType = VehicleType.BIKE
        ).getOrThrow()
        // Saves a customer login whose name and phone match the order's, and marks the session
        // signed in; @After clears the session flag again.
        MotivationAndPromoManager.grantPhoneStorageAndSaveLogin(app, "customer", "Hub Tester", "9000000077", "", true)
        MotivationAndPromoManager.customerAuthenticatedInSession = true
        // The customer branch must be showing when the tap arrives, since that screen consumes it.
        compose.onNodeWithTag("hub_open_CUSTOMER").performScrollTo().performClick()
        // Building the service through Robolectric runs its create step before onMessageReceived
        // is called.
        val service = Robolectric.buildService(QuickDeliveryFirebaseMessagingService::class.java).create().get()
        // A data-only message naming the order, the status PICKED_UP and the CUSTOMER role, so the
        // service must build the notification itself.
        service.onMessageReceived(
            RemoteMessage.Builder("quick_delivery_customers")
                .setData(mapOf("orderId" to order.orderId, "orderStatus" to "PICKED_UP", "targetRole" to "CUSTOMER"))
                .build()
        )

        // single fails unless exactly one posted notification has this title. The title shows the
        // status "PICKED_UP" as "PICKED UP".
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == "📦 Order #${order.orderId} Update: PICKED UP" }
        // Sending the content intent starts an activity, which Robolectric records on the
        // application's shadow.
        posted.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        // The tap must target MainActivity itself.
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // The activity is already running, so the recorded intent is delivered as a new intent
        // rather than by relaunching.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap) }
        // The customer screen takes the tap: the track step of the order, with the message's title.
        compose.waitForIdle()
        // The customer screen has consumed the pending tap, so none is left waiting.
        assertNull(FcmOrderNotificationManager.pendingNotificationTap.value)
        compose.onNodeWithTag("customer_tab_3").assertIsSelected()
        compose.onNodeWithText("📦 Order #${order.orderId} Update: PICKED UP").assertExists()
        // performScrollToNode fails if the list has no card for this order.
        compose.onNodeWithTag("customer_main_list").performScrollToNode(hasText("Active Order #${order.orderId}"))
    }
}
