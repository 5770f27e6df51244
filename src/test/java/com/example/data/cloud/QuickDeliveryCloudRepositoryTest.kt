/*
 * Drives QuickDeliveryCloudRepository as customers, riders, shop owners and admins against the
 * in-process Firestore and Auth. setUp signs out before building a fresh repository, so every test
 * starts with no user. signIn then switches users mid-test, and each repository call acts as
 * whoever is signed in at that moment. Writes run in runBlocking and return a Result, and reads
 * are flows checked through firstMatching. Ids and e-mail addresses carry the test method name to
 * keep tests apart in the shared store.
 */
package com.example.data.cloud

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.security.QuickDeliverySecurityGuard
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * QuickDeliveryCloudRepository's jobs, created as the app creates it, over the in-process Firestore/Auth
 * stand-ins. The stand-in's documents live for the whole JVM, so each test uses its own users and ids.
 */
@RunWith(RobolectricTestRunner::class)
class QuickDeliveryCloudRepositoryTest {

    /**
     * Supplies the running method's name for the per-test ids and e-mail addresses.
     */
    @get:Rule
    val testName = TestName()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var repo: QuickDeliveryCloudRepository

    @Before
    fun setUp() {
        QuickDeliveryFirebaseInitializer.ensureInitialized(context)
        // Clears the guard's rate-limit counters so that counts from earlier tests do not carry
        // over.
        QuickDeliverySecurityGuard.resetRateLimitsForTesting()
        FirebaseAuth.getInstance().signOut()
        repo = QuickDeliveryCloudRepository(context)
    }

    /** Signs in the Google account "<who>.<test>@mail.example" and returns its uid. */
    private fun signIn(who: String): String = runBlocking {
        // The method name in the address gives each test its own user and uid.
        FirebaseAuth.getInstance().signInWithGoogleAccountEmail("$who.${testName.methodName}@mail.example").await().user!!.uid
    }

    /**
     * Waits up to 5 s for the first emission that satisfies the predicate; withTimeout throws if
     * none arrives, which fails the test.
     */
    private fun <T> Flow<T>.firstMatching(predicate: (T) -> Boolean): T =
        runBlocking { withTimeout(5_000) { first(predicate) } }

    /**
     * The fare split adds up: 3,000 commission plus 12,000 rider earning equals the 15,000 paise
     * total.
     */
    private fun newOrder(id: String) = CloudDeliveryOrder(
        id = id, customerName = "Asha <b>", customerPhone = "98765 43210",
        pickupAddress = "12 MG Road", dropAddress = "4 Park Street",
        totalAmountPaise = 15_000, companyCommissionPaise = 3_000, riderEarningPaise = 12_000
    )

    @Test
    fun orderCreatedByCustomerIsObservedByCustomerAndRiderPool() {
        val uid = signIn("customer")
        val id = "ord_${testName.methodName}"
        // The userId passed in is ignored and the stored order belongs to the signed-in uid;
        // createOrder returns the id.
        assertEquals(id, runBlocking { repo.createOrder(newOrder(id).copy(userId = "someone-else")) }.getOrThrow())

        val mine = repo.observeCustomerOrders().firstMatching { list -> list.any { it.id == id } }.single { it.id == id }
        assertEquals(uid, mine.userId)
        assertEquals("PENDING_ASSIGNMENT", mine.status)
        assertEquals("12 MG Road", mine.pickupAddress)
        assertEquals(15_000L, mine.totalAmountPaise)
        assertNotNull(mine.createdAt)
        // A new order shows up in the riders' available pool without any assignment step.
        assertTrue(repo.observeAvailableOrdersForRider().firstMatching { true }.any { it.id == id })
    }

    @Test
    fun orderCreationRefusesClientPaidStatusAndBadFareSplit() {
        signIn("customer")
        // A client may not mark an order paid: the call fails with IllegalArgumentException and
        // nothing is written, as getOrderById confirms.
        val paid = runBlocking { repo.createOrder(newOrder("ord_paid_${testName.methodName}").copy(paymentStatus = "VERIFIED_PAID_TO_COMPANY")) }
        // 3,000 plus 11,999 is 14,999, one paisa short of the 15,000 total, so the split is
        // refused.
        val badSplit = runBlocking { repo.createOrder(newOrder("ord_split_${testName.methodName}").copy(riderEarningPaise = 11_999)) }
        assertTrue(paid.exceptionOrNull() is IllegalArgumentException)
        assertTrue(badSplit.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runBlocking { repo.getOrderById("ord_paid_${testName.methodName}") }.getOrThrow() == null)
    }

    @Test
    fun riderClaimAssignsOnceAndRefusedClaimLeavesOrderUnchanged() {
        val id = "ord_${testName.methodName}"
        signIn("customer")
        runBlocking { repo.createOrder(newOrder(id)) }.getOrThrow()

        val riderA = signIn("rider-a")
        // The rider's wallet is created before claiming, and the claim runs as this user.
        runBlocking { repo.upsertRiderWallet(CloudRiderWallet()) }.getOrThrow()
        runBlocking { repo.claimOrderByRider(id, "RIDER-101") }.getOrThrow()
        val assigned = repo.observeAssignedOrdersForRider().firstMatching { list -> list.any { it.id == id } }.single { it.id == id }
        assertEquals("ASSIGNED", assigned.status)
        assertEquals(riderA, assigned.assignedRiderUid)
        assertTrue(repo.observeAvailableOrdersForRider().firstMatching { true }.none { it.id == id })

        signIn("rider-b")
        runBlocking { repo.upsertRiderWallet(CloudRiderWallet(riderId = "RIDER-102")) }.getOrThrow()
        // Rider B's claim fails because the status is no longer PENDING_ASSIGNMENT, and the stored
        // order still equals rider A's copy field for field.
        val refused = runBlocking { repo.claimOrderByRider(id, "RIDER-102") }
        assertTrue(refused.exceptionOrNull()!!.message!!.contains("no longer PENDING_ASSIGNMENT"))
        assertEquals(assigned, runBlocking { repo.getOrderById(id) }.getOrThrow())
    }

    @Test
    fun chatMessagesAreObservedInSendingOrder() {
        val orderId = "ord_${testName.methodName}"
        signIn("customer")
        // The ids sort against the sending order, so only createdAt can give the order back.
        runBlocking { repo.sendOrderChatMessage(orderId, "CUSTOMER", "Asha", "Please call at the gate", customMessageId = "m3") }.getOrThrow()
        // The pauses give each message a distinct createdAt.
        Thread.sleep(5)
        signIn("rider")
        runBlocking { repo.sendOrderChatMessage(orderId, "RIDER", "", "Reached the gate", deliveryStage = "PICKUP", customMessageId = "m2") }.getOrThrow()
        Thread.sleep(5)
        runBlocking { repo.sendOrderChatMessage(orderId, "RIDER", "Ravi", "Parcel picked up", customMessageId = "m1") }.getOrThrow()
        // ADMIN is not an accepted sender role here, so this send fails.
        assertTrue(runBlocking { repo.sendOrderChatMessage(orderId, "ADMIN", "Ops", "Hello") }.isFailure)

        // Waits for all three messages, because the flow may first emit a partial list.
        val messages = repo.observeOrderChatMessages(orderId).firstMatching { it.size >= 3 }
        assertEquals(listOf("Please call at the gate", "Reached the gate", "Parcel picked up"), messages.map { it.messageText })
        assertEquals(listOf("CUSTOMER", "RIDER", "RIDER"), messages.map { it.senderRole })
        // A rider's empty sender name is stored as "Rider Partner".
        assertEquals("Rider Partner", messages[1].senderName)
        assertEquals("PICKUP", messages[1].deliveryStage)
    }

    @Test
    fun b2bRequestNeedsAdminApprovalAndChargesStayWithinTheLimit() {
        val ownerUid = signIn("shop")
        // The request tries to set status APPROVED and a 99,999 limit; the asserts below show both
        // are overridden.
        val accId = runBlocking {
            repo.createB2bAccountRequest(
                CloudB2bDukaanAccount(accountId = "B2B-${testName.methodName}", shopName = "Kirana", ownerName = "Ravi",
                    ownerPhone = "9876543210", status = "APPROVED", approvedCreditLimitInr = 99_999)
            )
        }.getOrThrow()
        val requested = repo.observeMyB2bAccounts().firstMatching { list -> list.any { it.accountId == accId } }.single()
        assertEquals("PENDING_ADMIN_APPROVAL", requested.status)
        assertEquals(0, requested.approvedCreditLimitInr)
        assertEquals(ownerUid, requested.ownerUid)
        assertTrue(runBlocking { repo.chargeB2bPostpaidOrder(accId, 10_000) }.exceptionOrNull()!!.message!!.contains("Admin approval"))

        signIn("admin")
        // The admin approves a 500 rupee limit, which is 50,000 paise.
        runBlocking { repo.approveOrUpdateB2bAccountByAdmin(accId, "APPROVED", approvedCreditLimitInr = 500) }.getOrThrow()
        // The admin does not own the account, so the charge is refused even after approval.
        assertTrue(runBlocking { repo.chargeB2bPostpaidOrder(accId, 10_000) }.exceptionOrNull()!!.message!!.contains("owner"))

        signIn("shop")
        val charged = runBlocking { repo.chargeB2bPostpaidOrder(accId, 30_000) }.getOrThrow()
        assertEquals(30_000L, charged.usedCreditPaise)
        assertEquals(1, charged.totalBilledOrders)
        // 30,000 used plus 20,001 is 50,001 paise, one over the 50,000 limit, so the charge fails
        // and nothing is added.
        assertTrue(runBlocking { repo.chargeB2bPostpaidOrder(accId, 20_001) }.exceptionOrNull()!!.message!!.contains("limit exceeded"))
        val stored = repo.observeMyB2bAccounts().firstMatching { true }.single()
        assertEquals(30_000L, stored.usedCreditPaise)
        assertEquals(1, stored.totalBilledOrders)
        assertEquals("APPROVED", stored.status)
    }

    @Test
    fun publishedRemoteFlagsAreObserved() {
        signIn("admin")
        val flags = AdminRemoteFeatureFlags(
            codEnabled = false, maxCodLimitInr = 1500, b2bPostpaidEnabled = true, autoKycApiEnabled = true,
            maintenanceBannerEnabled = true, maintenanceMessage = "Rain delays ${testName.methodName}"
        )
        runBlocking { repo.publishRemoteConfigFlags(flags, " admin@mail.example ") }.getOrThrow()
        // Filtering on the per-test message skips flags published by other tests.
        assertEquals(flags, repo.observeRemoteConfigFlags().firstMatching { it.maintenanceMessage == flags.maintenanceMessage })
    }

    @Test
    fun riderWalletUpsertAndCommissionDebtCap() {
        signIn("rider")
        // A debt of 15,001 paise and a client-set 50,000 ceiling are both refused.
        assertTrue(runBlocking { repo.upsertRiderWallet(CloudRiderWallet(commissionDebtPaise = 15_001)) }.isFailure)
        assertTrue(runBlocking { repo.upsertRiderWallet(CloudRiderWallet(maxCommissionDebtPaise = 50_000)) }.isFailure)
        runBlocking { repo.upsertRiderWallet(CloudRiderWallet(commissionDebtPaise = 9_000)) }.getOrThrow()
        // The second upsert replaces the first, so the debt becomes 10,000 and the shift OFFLINE.
        runBlocking { repo.upsertRiderWallet(CloudRiderWallet(commissionDebtPaise = 10_000, shiftStatus = "OFFLINE")) }.getOrThrow()

        // 10,000 plus 5,000 reaches 15,000, the highest debt the test shows as allowed.
        assertEquals(15_000L, runBlocking { repo.recordCommissionDebtOrBlockIfOverLimit(5_000) }.getOrThrow().commissionDebtPaise)
        // One more paisa would exceed that amount, so the call fails with the block message.
        val blocked = runBlocking { repo.recordCommissionDebtOrBlockIfOverLimit(1) }
        assertEquals("Commission debt limit reached.", blocked.exceptionOrNull()!!.message)
        // Recording 0 reads back the stored wallet: the debt is unchanged and the shift is still
        // OFFLINE.
        val stored = runBlocking { repo.recordCommissionDebtOrBlockIfOverLimit(0) }.getOrThrow()
        assertEquals(15_000L, stored.commissionDebtPaise)
        assertEquals("OFFLINE", stored.shiftStatus)
    }

    @Test
    fun signedOutCallsAreRefused() {
        val id = "ord_${testName.methodName}"
        // With no user signed in, each write returns a failed Result carrying
        // IllegalStateException instead of throwing.
        val refused = runBlocking {
            listOf(
                repo.createOrder(newOrder(id)),
                repo.claimOrderByRider(id),
                repo.sendOrderChatMessage(id, "CUSTOMER", "Asha", "Hi"),
                repo.createB2bAccountRequest(CloudB2bDukaanAccount(shopName = "Kirana")),
                repo.publishRemoteConfigFlags(AdminRemoteFeatureFlags()),
                repo.upsertRiderWallet(CloudRiderWallet())
            )
        }
        refused.forEach { assertTrue(it.exceptionOrNull() is IllegalStateException) }
        // observeCustomerOrders throws on the call itself, before any flow is returned.
        assertTrue(runCatching { repo.observeCustomerOrders() }.exceptionOrNull() is IllegalStateException)
        // Reading by id while signed out succeeds with null.
        assertTrue(runBlocking { repo.getOrderById(id) }.getOrThrow() == null)
    }
}
