/*
 * Builds the wallet screen state for one rider or customer account from repository data plus the
 * selected account, transaction filter and status banner. buildWalletUiState is the one place that
 * state is computed, and it reads the repository's current values itself. The collector started in
 * init rebuilds the state whenever any repository flow or selection flow changes. Each public
 * action also writes _uiState at once, so the screen updates without waiting for that collector.
 * Actions call repository methods that return a Result and turn success or failure into a banner
 * message with an error flag.
 */
package com.example.ui.wallet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.UpiAppOption
import com.example.data.model.WalletAccountRole
import com.example.data.model.WalletTransactionFilter
import com.example.data.model.WalletTransactionType
import com.example.data.repository.SharedOrderRepository
import kotlin.math.round
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * With no arguments the model starts on the rider account "RIDER-101".
 */
class WalletViewModel(
    private val repository: SharedOrderRepository,
    initialAccountId: String = "RIDER-101",
    initialRole: WalletAccountRole = WalletAccountRole.RIDER
) : ViewModel() {

    /**
     * Id and role are kept in one pair, so switching account changes both in a single emission.
     */
    private val _selectedAccount = MutableStateFlow(initialAccountId to initialRole)
    private val _selectedFilter = MutableStateFlow(WalletTransactionFilter.ALL)
    /**
     * Holds the banner text and whether it is an error, where null text means no banner; the init
     * collector reads it to carry the current message into rebuilt states.
     */
    private val _bannerState = MutableStateFlow<Pair<String?, Boolean>>(null to false)

    private fun buildWalletUiState(
        accountId: String,
        role: WalletAccountRole,
        filter: WalletTransactionFilter,
        banner: Pair<String?, Boolean>
    ): WalletUiState {
        val allTx = repository.getTransactionsForAccount(accountId, role)
        // The filter only narrows the list that is shown; COMMISSION keeps both accrued and
        // settled debt entries.
        val visibleTx = when (filter) {
            WalletTransactionFilter.ALL -> allTx
            WalletTransactionFilter.CREDITS -> allTx.filter { it.isCredit }
            WalletTransactionFilter.DEBITS -> allTx.filter { !it.isCredit }
            WalletTransactionFilter.COMMISSION -> allTx.filter {
                it.type == WalletTransactionType.COMMISSION_DEBT_ACCRUED ||
                it.type == WalletTransactionType.COMMISSION_DEBT_SETTLED
            }
        }

        // Totals are taken over all transactions, not the filtered list, so they stay the same
        // under every filter; credits of 5000 and 2000 paise with one 1500 debit give 7000 and
        // 1500.
        val computedCredits = allTx.filter { it.isCredit }.sumOf { it.amountPaise }
        val computedDebits = allTx.filter { !it.isCredit }.sumOf { it.amountPaise }

        val automationCfg = repository.automationConfig.value
        val floorInr = automationCfg.minRiderWalletBalanceInr
        // Rupee amounts become paise by rounding to the nearest whole paisa, so a limit of 250.0
        // INR becomes 25000.
        val maxDebtPaiseLimit = round(automationCfg.maxRiderCommissionDebtInr * 100.0).toLong()

        return when (role) {
            WalletAccountRole.RIDER -> {
                // If no rider has this id, the first rider is used, so the shown accountId can
                // differ from the selected one; with no riders at all, balances are 0 and a
                // generic name is used.
                val rider = repository.riders.value.find { it.riderId == accountId } ?: repository.riders.value.firstOrNull()
                // For example, 123.456 INR becomes 12345.6 and rounds to 12346 paise.
                val balPaise = round((rider?.walletBalanceInr ?: 0.0) * 100.0).toLong()
                val debtPaise = round((rider?.commissionDebtInr ?: 0.0) * 100.0).toLong()
                WalletUiState(
                    accountId = rider?.riderId ?: accountId,
                    accountName = rider?.name ?: "Delivery Partner",
                    accountRole = WalletAccountRole.RIDER,
                    balancePaise = balPaise,
                    commissionDebtPaise = debtPaise,
                    maxCommissionDebtPaise = maxDebtPaiseLimit,
                    netAvailablePaise = (balPaise - debtPaise).coerceAtLeast(0L),
                    totalCreditsPaise = computedCredits,
                    totalDebitsPaise = computedDebits,
                    minRequiredBalanceInr = floorInr,
                    selectedFilter = filter,
                    transactions = visibleTx,
                    allTransactionsCount = allTx.size,
                    statusMessage = banner.first,
                    isError = banner.second
                )
            }
            WalletAccountRole.CUSTOMER -> {
                val customer = repository.customers.value.find { it.customerId == accountId }
                // When no customer matches, a balance of 850.0 INR (85000 paise) is shown, and
                // there is no fallback to another customer.
                val balPaise = round((customer?.walletBalanceInr ?: 850.0) * 100.0).toLong()
                val debtPaise = round((customer?.commissionDebtInr ?: 0.0) * 100.0).toLong()
                // Customers get a minimum required balance of 0.0, while riders take theirs from
                // the automation config.
                WalletUiState(
                    accountId = customer?.customerId ?: accountId,
                    accountName = customer?.name ?: "Quick Delivery Customer",
                    accountRole = WalletAccountRole.CUSTOMER,
                    balancePaise = balPaise,
                    commissionDebtPaise = debtPaise,
                    maxCommissionDebtPaise = maxDebtPaiseLimit,
                    netAvailablePaise = (balPaise - debtPaise).coerceAtLeast(0L),
                    totalCreditsPaise = computedCredits,
                    totalDebitsPaise = computedDebits,
                    minRequiredBalanceInr = 0.0,
                    selectedFilter = filter,
                    transactions = visibleTx,
                    allTransactionsCount = allTx.size,
                    statusMessage = banner.first,
                    isError = banner.second
                )
            }
        }
    }

    /**
     * The first state is built when the model is created, so uiState has a value before the
     * collector emits.
     */
    private val _uiState = MutableStateFlow(
        buildWalletUiState(initialAccountId, initialRole, WalletTransactionFilter.ALL, null to false)
    )
    val uiState: StateFlow<WalletUiState> = _uiState.asStateFlow()

    init {
        // Rebuild the state whenever repository data or the current selection changes.
        viewModelScope.launch {
            // The repository values this combine emits only trigger a rebuild; buildWalletUiState
            // reads the repository again itself, and the nested combine bundles the three
            // selection flows into one input.
            combine(
                repository.riders,
                repository.customers,
                repository.walletTransactions,
                repository.automationConfig,
                combine(_selectedAccount, _selectedFilter, _bannerState) { acc, filter, banner ->
                    Triple(acc, filter, banner)
                }
            ) { riders, customers, allTx, automationCfg, triple ->
                val (accountPair, filter, banner) = triple
                val (accountId, role) = accountPair
                buildWalletUiState(accountId, role, filter, banner)
            }.collect { newState ->
                _uiState.value = newState
            }
        }
    }

    /**
     * Does nothing when the same account and role are already bound, so an existing banner is kept
     * in that case.
     */
    fun bindAccount(accountId: String, role: WalletAccountRole) {
        val current = _selectedAccount.value
        if (current.first != accountId || current.second != role) {
            _selectedAccount.value = accountId to role
            // The banner is cleared on a real switch so a message about the old account is not
            // shown on the new one.
            _bannerState.value = null to false
            _uiState.value = buildWalletUiState(accountId, role, _selectedFilter.value, null to false)
        }
    }

    /**
     * Keeps the current banner and rebuilds at once with the new filter.
     */
    fun setTransactionFilter(filter: WalletTransactionFilter) {
        _selectedFilter.value = filter
        val (accId, role) = _selectedAccount.value
        _uiState.value = buildWalletUiState(accId, role, filter, _bannerState.value)
    }

    /**
     * Acts on the currently bound account; the success text uses the amount formatted by the
     * returned record.
     */
    fun topUpWallet(amountInr: Double) {
        val (accId, role) = _selectedAccount.value
        val result = repository.topUpWallet(accId, role, amountInr)
        if (result.isSuccess) {
            val msg = "✅ Added ${result.getOrThrow().formattedAmount()} to ${role.displayTitle}!"
            _bannerState.value = msg to false
            _uiState.value = buildWalletUiState(accId, role, _selectedFilter.value, msg to false)
        }
        // A failure with no message falls back to a fixed text and is flagged as an error.
        result.onFailure { err ->
            val errMsg = err.message ?: "Failed to top up wallet."
            _bannerState.value = errMsg to true
            _uiState.value = buildWalletUiState(accId, role, _selectedFilter.value, errMsg to true)
        }
    }

    /**
     * amountInr and idempotencyKey are passed to the repository unchanged, including null.
     */
    fun settleCommissionDebt(amountInr: Double? = null, idempotencyKey: String? = null) {
        val (accId, role) = _selectedAccount.value
        val result = repository.settleCommissionDebt(accId, role, amountInr, idempotencyKey)
        if (result.isSuccess) {
            val txRecord = result.getOrThrow()
            // Formats with an entity placeholder and then swaps in the rupee sign; Locale.US keeps
            // a dot as the decimal separator, so 42.5 gives "₹42.50".
            val msg = "✅ Settled ${"&#8377;%.2f".format(java.util.Locale.US, txRecord.amountInr).replace("&#8377;", "₹")} commission debt from wallet balance!"
            _bannerState.value = msg to false
            _uiState.value = buildWalletUiState(accId, role, _selectedFilter.value, msg to false)
        }
        result.onFailure { err ->
            val errMsg = err.message ?: "Failed to settle commission debt."
            _bannerState.value = errMsg to true
            _uiState.value = buildWalletUiState(accId, role, _selectedFilter.value, errMsg to true)
        }
    }

    fun repayCommissionOnline(
        amountInr: Double? = null,
        paymentMethod: CustomerPaymentMethod = CustomerPaymentMethod.GATEWAY_UPI,
        selectedUpiApp: UpiAppOption? = UpiAppOption.GOOGLE_PAY,
        idempotencyKey: String? = null
    ) {
        val (accId, role) = _selectedAccount.value
        // The bound account id is passed as riderId whatever the bound role is.
        val result = repository.repayRiderCommissionOnline(
            riderId = accId,
            amountInr = amountInr,
            paymentMethod = paymentMethod,
            selectedUpiApp = selectedUpiApp,
            idempotencyKey = idempotencyKey
        )
        if (result.isSuccess) {
            val txRecord = result.getOrThrow()
            // When the record has no gateway reference, the text "Gateway Verified" appears in its
            // place.
            val msg = "✅ Verified Online Commission Repayment of ${"₹%.2f".format(java.util.Locale.US, txRecord.amountInr)} (${txRecord.gatewayReferenceId ?: "Gateway Verified"})!"
            _bannerState.value = msg to false
            _uiState.value = buildWalletUiState(accId, role, _selectedFilter.value, msg to false)
        }
        result.onFailure { err ->
            val errMsg = err.message ?: "Online commission repayment failed."
            _bannerState.value = errMsg to true
            _uiState.value = buildWalletUiState(accId, role, _selectedFilter.value, errMsg to true)
        }
    }

    /**
     * Removes the banner and rebuilds the state for the current account and filter.
     */
    fun clearStatusMessage() {
        _bannerState.value = null to false
        val (accId, role) = _selectedAccount.value
        _uiState.value = buildWalletUiState(accId, role, _selectedFilter.value, null to false)
    }

    companion object {
        /**
         * The factory captures its arguments, and each create call returns a new WalletViewModel
         * built from them, whatever modelClass is requested; the cast to T is unchecked.
         */
        fun provideFactory(
            repository: SharedOrderRepository,
            initialAccountId: String = "RIDER-101",
            initialRole: WalletAccountRole = WalletAccountRole.RIDER
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return WalletViewModel(repository, initialAccountId, initialRole) as T
                }
            }
        }
    }
}
