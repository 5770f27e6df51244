package com.example.data.cloud

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.AddressDetails
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.model.PackageDetails
import com.example.data.model.PackageType
import com.example.data.model.VehicleType
import com.example.data.model.WalletAccountRole
import com.example.data.repository.SharedOrderRepository
import com.example.ui.components.SosSafetySupportManager
import com.example.ui.components.SosSupportAlert
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's own sync cycle (MultiPhoneLiveSyncManager -> SingleSyncCycleBlock) against the live-sync
 * stand-in (stubs/live-sync-server), started here on a free port.
 *
 * Two phones in one JVM: the sync code keeps a phone's state in singletons (MultiPhoneLiveSyncManager,
 * SharedOrderRepository, OrderProofRegistry, the ops/chat/registration managers). A [Phone] holds what makes
 * one phone differ for these jobs (its device id in the sync prefs, its role, its order list, its SOS alerts
 * and its reset epoch) and swaps it into the singletons for the length of one sync cycle. The other
 * managers' lists are shared by both phones here; these tests only look at orders and SOS alerts.
 */
@RunWith(RobolectricTestRunner::class)
class LiveSyncThroughServerTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val repo get() = SharedOrderRepository.getInstance(context)

    private inner class Phone(val deviceId: String, val role: String) {
        var orders: List<CustomerOrder> = emptyList()
        var sosAlerts: List<SosSupportAlert> = emptyList()
        var resetEpochMs = 0L

        fun <T> use(block: () -> T): T {
            val flow = MultiPhoneLiveSyncManager.getMutableOrdersFlow(repo)!!
            context.getSharedPreferences("quick_delivery_multi_phone_live_sync_prefs", Context.MODE_PRIVATE)
                .edit().putString("device_id", deviceId).commit()
            MultiPhoneLiveSyncManager._lockedPhoneRole.value = role
            MultiPhoneLiveSyncManager.localResetEpochMs = resetEpochMs
            flow.value = orders
            sosFlow.value = sosAlerts
            try {
                return block()
            } finally {
                orders = flow.value
                sosAlerts = sosFlow.value
                resetEpochMs = MultiPhoneLiveSyncManager.localResetEpochMs
            }
        }

        fun sync() = use { runBlocking { MultiPhoneLiveSyncManager.performSingleSyncCycle(context, forceResetServer = false) } }

        fun order(id: String) = orders.find { it.orderId == id }
    }

    @Test
    fun customerOrderReachesRiderStatusComesBackAndResetClears() {
        // The first cycle of a process empties the repository's orders
        // (AutomatedFairRiderAssignmentEngine.ensureCleanInitialDatabaseState), so each phone syncs once first.
        val customer = Phone("PH-TESTCUST", "CUSTOMER")
        val rider = Phone("PH-TESTRIDE", "RIDER")
        customer.sync()
        rider.sync()
        assertEquals("", MultiPhoneLiveSyncManager.syncStatus.value.lastSyncError)
        assertTrue(MultiPhoneLiveSyncManager.syncStatus.value.isConnected)

        val placed = customer.use {
            repo.createCustomerOrder(
                customerId = "CUST-SYNC-1",
                customerName = "Asha Verma",
                customerPhone = "9812345670",
                pickupAddress = AddressDetails("12 MG Road, Bengaluru", "Near metro", "Asha", "9812345670", 12.9752, 77.6069),
                dropAddress = AddressDetails("45 Indiranagar, Bengaluru", "", "Ravi", "9812345671", 12.9784, 77.6408),
                packageDetails = PackageDetails(PackageType.DOCUMENTS, "1.0", "Papers"),
                vehicleType = VehicleType.BIKE
            ).getOrThrow()
        }
        customer.sync()

        rider.sync()
        val seen = rider.order(placed.orderId)
        assertNotNull("the customer's order reached the rider phone", seen)
        assertEquals(placed.orderStatus, seen!!.orderStatus)

        // The rider moves the order on: accept it if it is still open, else mark arrival at pickup.
        val changed = rider.use {
            if (seen.orderStatus == OrderStatus.SEARCHING_RIDER) {
                val riderProfile = repo.riders.value.first()
                repo.topUpWallet(riderProfile.riderId, WalletAccountRole.RIDER, 500.0).getOrThrow()
                repo.acceptOrderByRider(seen.orderId, riderProfile).getOrThrow()
            } else {
                val flow = MultiPhoneLiveSyncManager.getMutableOrdersFlow(repo)!!
                flow.value = flow.value.map { if (it.orderId == seen.orderId) it.copy(orderStatus = OrderStatus.ARRIVED_AT_PICKUP) else it }
                flow.value.first { it.orderId == seen.orderId }
            }
        }
        assertTrue(MultiPhoneLiveSyncManager.statusRank(changed.orderStatus) > MultiPhoneLiveSyncManager.statusRank(placed.orderStatus))
        rider.sync()

        customer.sync()
        assertEquals(changed.orderStatus, customer.order(placed.orderId)!!.orderStatus)
        assertEquals(changed.assignedRiderId, customer.order(placed.orderId)!!.assignedRiderId)

        // Reset from the customer phone (MainActivity's reset: clear locally, then notifyOrdersReset's cycle).
        customer.use {
            MultiPhoneLiveSyncManager.localResetEpochMs = System.currentTimeMillis()
            MultiPhoneLiveSyncManager.getMutableOrdersFlow(repo)!!.value = emptyList()
            runBlocking { MultiPhoneLiveSyncManager.performSingleSyncCycle(context, forceResetServer = true) }
        }
        rider.sync()
        assertEquals(null, rider.order(placed.orderId))
        rider.sync()
        customer.sync()
        assertEquals(null, rider.order(placed.orderId))
        assertEquals(null, customer.order(placed.orderId))
    }

    @Suppress("UNCHECKED_CAST")
    private val sosFlow = SosSafetySupportManager::class.java.getDeclaredField("_sosAlerts")
        .apply { isAccessible = true }.get(null) as MutableStateFlow<List<SosSupportAlert>>

    @Test
    fun riderSosReachesAdminAdminsResolveComesBackAndResetClears() {
        val rider = Phone("PH-SOSRIDE", "RIDER")
        val admin = Phone("PH-SOSADMN", "ADMIN")
        val raised = rider.use {
            SosSafetySupportManager.triggerSosAlert(context, "QD-SOS-SYNC", "RIDER", "Test Rider A", "12.97840, 77.64080", "MG Road → Indiranagar")
        }
        rider.sync()
        admin.sync()
        assertEquals(listOf(raised), admin.sosAlerts)

        admin.use { SosSafetySupportManager.resolveSosAlert(context, raised.alertId) }
        admin.sync()
        // Live GPS reaches the rider's still open copy before its next cycle: the resolve holds.
        rider.use { SosSafetySupportManager.updateAlertGpsCoordinates(context, raised.alertId, "12.97900, 77.64100 (Live Device GPS)") }
        rider.sync()
        assertEquals(listOf(raised.alertId to true), rider.sosAlerts.map { it.alertId to it.isResolved })

        // A reset from the admin phone clears them on the rider phone too.
        admin.use {
            MultiPhoneLiveSyncManager.localResetEpochMs = System.currentTimeMillis()
            runBlocking { MultiPhoneLiveSyncManager.performSingleSyncCycle(context, forceResetServer = true) }
        }
        rider.sync()
        assertEquals(emptyList<SosSupportAlert>(), rider.sosAlerts)
    }

    @Test
    fun signUpEmailOtpIsSentAndVerifiedOnce() = runBlocking {
        val email = "new.customer@mail.example"
        assertTrue(SignUpEmailOtpSender(context, "CUSTOMER", email)().isSuccess)
        // The server prints the e-mail it would send; its output is read on another thread.
        val deadline = System.currentTimeMillis() + 5_000
        while (server.lastCodeSentTo(email) == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val code = server.lastCodeSentTo(email)!!
        val wrong = if (code == "000000") "111111" else "000000"
        assertTrue(SignUpEmailOtpVerifier(context, "CUSTOMER", email, wrong)().isFailure)
        assertTrue(MultiPhoneLiveSyncManager.verifySignUpEmailOtp(context, email, code, "CUSTOMER").isSuccess)
        assertTrue(MultiPhoneLiveSyncManager.verifySignUpEmailOtp(context, email, code, "CUSTOMER").isFailure)
    }

    @Test
    fun immediateSyncRunsUnderRobolectricWhenTheSettingNamesAServer() {
        MultiPhoneLiveSyncManager._syncStatus.value = LivePhoneSyncStatus()
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        val deadline = System.currentTimeMillis() + 15_000
        while (!MultiPhoneLiveSyncManager.syncStatus.value.isConnected && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        assertTrue(MultiPhoneLiveSyncManager.syncStatus.value.isConnected)
        assertEquals("127.0.0.1", MultiPhoneLiveSyncManager.syncStatus.value.activeEndpointHost)
    }

    companion object {
        private lateinit var server: LiveSyncTestServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = LiveSyncTestServer()
            System.setProperty("quickdelivery.liveSyncUrl", server.url)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            System.clearProperty("quickdelivery.liveSyncUrl")
            server.stop()
        }
    }
}
