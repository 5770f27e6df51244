/*
 * Credits a rider's wallet with a fixed 500 rupees and sets the account ACTIVE, online and on
 * active shift, then saves the updated rider list through the assignment engine.
 */
package com.example.ui.components

import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.RiderProfile
import com.example.data.model.RiderShiftStatus
import com.example.data.repository.SharedOrderRepository

class RiderWalletTopUpAction(
    private val rider: RiderProfile,
    private val riders: List<RiderProfile>,
    private val repository: SharedOrderRepository
) : () -> Unit {
    override fun invoke() {
        // Adds 500.0 to the current balance, so 120.0 becomes 620.0. Each call adds again.
        val walletTopUp10 = rider.copy(
            walletBalanceInr = rider.walletBalanceInr + 500.0,
            accountStatus = "ACTIVE",
            isOnline = true,
            shiftStatus = RiderShiftStatus.ON_ACTIVE_SHIFT
        )
        AutomatedFairRiderAssignmentEngine.updateRepositoryRidersList(
            repository,
            riders.map { r ->
                if (r.riderId == rider.riderId) walletTopUp10 else r
            }
        )
    }
}
