/*
 * Signs in through Firebase Auth, then writes an order, remote flags and a B2B account request
 * through QuickDeliveryCloudRepository. It sets the live sync status by hand, renders
 * QuickDeliveryCloudSyncBar, and checks the bar's text and the operations manager's flows. The
 * writes follow the sign-in, and the bar's "my orders" count then includes them. A second order
 * placed while the bar is shown must raise that count. After each test the user signs out and the
 * sync status returns to its default, since later tests read both.
 */
package com.example.ui.auth

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.example.data.cloud.AdminRemoteFeatureFlags
import com.example.data.cloud.CloudB2bDukaanAccount
import com.example.data.cloud.CloudDeliveryOrder
import com.example.data.cloud.LivePhoneSyncStatus
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.cloud.QuickDeliveryCloudRepository
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sync bar's job: a signed-in user's cloud data reaches it and the operations manager; it shows the live status. */
@RunWith(RobolectricTestRunner::class)
class QuickDeliveryCloudSyncBarTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After
    fun signOut() {
        // Sign-in and the sync status are shared across the process, so both are reset after each
        // test.
        Firebase.auth.signOut()
        MultiPhoneLiveSyncManager._syncStatus.value = LivePhoneSyncStatus()
    }

    @Test
    fun signedInUsersCloudOrdersFlagsAndB2bAccountsArriveAndTheLiveStatusShows() {
        val repository = QuickDeliveryCloudRepository(context)
        // The task's result is read right away, so sign-in must have finished by the time this
        // call returns.
        Firebase.auth.signInWithGoogleAccountEmail("asha.syncbar@example.com").result
        runBlocking {
            repository.createOrder(
                CloudDeliveryOrder(
                    customerName = "Asha Verma",
                    customerPhone = "9876543210",
                    pickupAddress = "12 MG Road, Bengaluru",
                    dropAddress = "44 Brigade Road, Bengaluru"
                )
            ).getOrThrow()
            // The flags are stamped a day ahead of the clock. The test then expects exactly these
            // values in the operations manager.
            repository.publishRemoteConfigFlags(
                AdminRemoteFeatureFlags(
                    maintenanceBannerEnabled = true,
                    maintenanceMessage = "Back at 6 pm",
                    updatedAtEpochMs = System.currentTimeMillis() + 86_400_000L
                )
            ).getOrThrow()
            repository.createB2bAccountRequest(
                CloudB2bDukaanAccount(shopName = "Verma Kirana", ownerName = "Asha Verma", ownerPhone = "9876543210", pickupAddress = "12 MG Road")
            ).getOrThrow()
        }
        // The status is written straight into the manager's backing state, so the bar's connection
        // text does not depend on a live link.
        MultiPhoneLiveSyncManager._syncStatus.value = LivePhoneSyncStatus(
            isConnected = true,
            activePhoneRole = "CUSTOMER",
            syncedOrdersCount = 3,
            connectedPhonesCount = 2,
            connectedRolesSummary = "CUSTOMER + RIDER",
            lastSyncTimeLabel = "10:15:30",
            lastSyncError = "Sync failed: HTTP 503"
        )

        // The bar is composed only after all the writes, so what it shows first must already
        // include them.
        compose.setContent { QuickDeliveryCloudSyncBar(modifier = Modifier, false) }

        // Connection line format: dot, role, phone count, then the roles summary; the next line
        // gives the synced count and last sync time, and the error is shown after a warning sign.
        compose.onNodeWithText("🟢 Connected • CUSTOMER • 2 phones: CUSTOMER + RIDER").assertExists()
        compose.onNodeWithText("3 orders synced • Last sync 10:15:30").assertExists()
        compose.onNodeWithText("⚠ Sync failed: HTTP 503").assertExists()
        // Matched as a substring, because the line goes on after "assigned •".
        compose.onNodeWithText("☁ 1 my orders • 0 assigned •", substring = true).assertExists()
        assertTrue(QuickDeliveryOperationsManager.remoteFeatureFlags.value.maintenanceBannerEnabled)
        assertEquals("Back at 6 pm", QuickDeliveryOperationsManager.remoteFeatureFlags.value.maintenanceMessage)
        assertTrue(QuickDeliveryOperationsManager.b2bAccounts.value.any { it.shopName == "Verma Kirana" })

        // An order placed while the bar is on screen reaches it too.
        runBlocking {
            repository.createOrder(
                CloudDeliveryOrder(
                    customerName = "Asha Verma",
                    customerPhone = "9876543210",
                    pickupAddress = "7 Residency Road, Bengaluru",
                    dropAddress = "3 Church Street, Bengaluru"
                )
            ).getOrThrow()
        }
        // Lets the bar collect the new order and recompose before the count is checked, which has
        // risen from 1 to 2.
        compose.waitForIdle()
        compose.onNodeWithText("☁ 2 my orders • 0 assigned •", substring = true).assertExists()
    }
}
