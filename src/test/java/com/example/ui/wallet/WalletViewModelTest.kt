/*
 * Checks WalletViewModel's uiState against the repository's seeded figures after filter changes, a
 * debt settlement, top-ups and a switch of account. Amounts are read in paise but entered in
 * rupees, so 50.0 moves 5,000 paise.
 */
package com.example.ui.wallet

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.WalletAccountRole
import com.example.data.model.WalletTransactionFilter
import com.example.data.model.WalletTransactionType
import com.example.data.repository.SharedOrderRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wallet screen's state over the app's SharedOrderRepository (its seeded accounts: RIDER-101, CUST-1001). */
@RunWith(RobolectricTestRunner::class)
class WalletViewModelTest {

    private val repo get() = SharedOrderRepository.getInstance(ApplicationProvider.getApplicationContext<Context>())

    /**
     * The actions below change balances in the repository, and every test expects the seeded
     * figures, so the state is reset before each test.
     */
    @Before
    fun resetRepository() = repo.resetOrdersAndStateForTesting()

    @Test
    fun riderBalancesAndFilterKeepTotalsOfAllTransactions() {
        val vm = WalletViewModel(repo, "RIDER-101", WalletAccountRole.RIDER)
        val all = vm.uiState.value
        // The seeded figures fit net = balance − debt (148,000 − 9,000 = 139,000) and remaining
        // capacity = cap − debt (15,000 − 9,000 = 6,000).
        assertEquals(148_000L, all.balancePaise)
        assertEquals(9_000L, all.commissionDebtPaise)
        assertEquals(139_000L, all.netAvailablePaise)
        assertEquals(15_000L, all.maxCommissionDebtPaise)
        assertEquals(6_000L, all.remainingDebtCapacityPaise)
        assertEquals(62_800L, all.totalCreditsPaise)
        assertEquals(3_200L, all.totalDebitsPaise)
        assertEquals(100.0, all.minRequiredBalanceInr, 0.0)

        vm.setTransactionFilter(WalletTransactionFilter.CREDITS)
        val credits = vm.uiState.value
        assertTrue(credits.transactions.isNotEmpty() && credits.transactions.all { it.isCredit })
        // A filter narrows only the transactions list; the count and the credit and debit totals
        // still cover every transaction.
        assertEquals(all.allTransactionsCount, credits.allTransactionsCount)
        assertEquals(all.totalDebitsPaise, credits.totalDebitsPaise)
        vm.setTransactionFilter(WalletTransactionFilter.DEBITS)
        assertTrue(vm.uiState.value.transactions.none { it.isCredit })
        vm.setTransactionFilter(WalletTransactionFilter.COMMISSION)
        assertEquals(listOf(WalletTransactionType.COMMISSION_DEBT_ACCRUED), vm.uiState.value.transactions.map { it.type })
    }

    @Test
    fun settlingDebtAndToppingUpUpdateBalancesAndBanner() {
        val vm = WalletViewModel(repo, "RIDER-101", WalletAccountRole.RIDER)
        // Settling ₹50 takes 5,000 paise from both the balance (148,000 → 143,000) and the debt
        // (9,000 → 4,000), and adds it to debits (3,200 → 8,200).
        vm.settleCommissionDebt(50.0)
        with(vm.uiState.value) {
            assertEquals(143_000L, balancePaise)
            assertEquals(4_000L, commissionDebtPaise)
            assertEquals(8_200L, totalDebitsPaise)
            assertFalse(isError)
            assertTrue(statusMessage!!.contains("₹50.00"))
        }
        // A ₹5 top-up is refused with an error and leaves the balance at 143,000; ₹100 is accepted
        // and adds 10,000 paise.
        vm.topUpWallet(5.0)
        assertTrue(vm.uiState.value.isError)
        assertEquals(143_000L, vm.uiState.value.balancePaise)
        vm.topUpWallet(100.0)
        assertEquals(153_000L, vm.uiState.value.balancePaise)
        assertFalse(vm.uiState.value.isError)
    }

    @Test
    fun bindingACustomerShowsThatAccountAndClearsTheBanner() {
        val vm = WalletViewModel(repo, "RIDER-101", WalletAccountRole.RIDER)
        // The refused top-up leaves an error banner, which bindAccount must clear when it switches
        // to the customer. The customer's minimum balance is 0, unlike the rider's ₹100.
        vm.topUpWallet(5.0)
        vm.bindAccount("CUST-1001", WalletAccountRole.CUSTOMER)
        with(vm.uiState.value) {
            assertEquals("CUST-1001", accountId)
            assertEquals(85_000L, balancePaise)
            assertEquals(100_000L, totalCreditsPaise)
            assertEquals(19_500L, totalDebitsPaise)
            assertEquals(0.0, minRequiredBalanceInr, 0.0)
            assertEquals(null, statusMessage)
        }
    }
}
