package com.example.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository

/**
 * Records a Verify/Reject decision on a rider's KYC (setting availability ACTIVE/INACTIVE
 * accordingly) on the backend and mirrors the updated rider into the on-screen riders list.
 */
internal suspend fun decideRiderKyc(
    repository: SharedOrderRepository,
    riderId: String,
    approve: Boolean,
    note: String,
    adminToken: String,
    ridersList: MutableState<List<RiderProfile>>,
    adminActionBanner: MutableState<String>
) {
    // Approval always pairs VERIFIED with ACTIVE, and rejection pairs REJECTED with INACTIVE. The
    // note is sent as the admin's decision note in both cases.
    val status = if (approve) "VERIFIED" else "REJECTED"
    val availStatus = if (approve) "ACTIVE" else "INACTIVE"
    val updateResult = repository.decideRiderKycAdmin(
        riderId = riderId,
        verificationStatus = status,
        accountStatus = availStatus,
        adminApprovalNote = note,
        adminToken = adminToken
    )
    // On failure neither the list nor the banner changes.
    updateResult.onSuccess { updatedRider ->
        val currentList = ridersList.value
        // Replaces by riderId and keeps the list order. A rider not already listed is not added.
        val updatedList = currentList.map {
            if (it.riderId == updatedRider.riderId) updatedRider else it
        }
        // A new list is assigned so that state observers see the change.
        ridersList.value = updatedList
        adminActionBanner.value =
            "Rider ${updatedRider.name} (${updatedRider.riderId}) KYC ${updatedRider.verificationStatus.displayTitle}!"
    }
}
