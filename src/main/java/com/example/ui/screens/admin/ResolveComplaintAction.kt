/*
 * Sends a complaint resolution to the repository. On success it puts the server's resolved
 * complaint into the shown list and sets a banner; on failure the list and banner stay as they
 * were.
 */
package com.example.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.example.data.model.ComplaintResolutionStatus
import com.example.data.model.PaymentComplaint
import com.example.data.repository.SharedOrderRepository

suspend fun resolveComplaintAction(
    repository: SharedOrderRepository,
    complaint: PaymentComplaint,
    status: ComplaintResolutionStatus,
    actionNote: String,
    adminToken: String,
    serverComplaintsState: MutableState<List<PaymentComplaint>>,
    adminActionBannerState: MutableState<String>
) {
    repository.resolveComplaintAdmin(
        complaintId = complaint.complaintId,
        status = status,
        adminActionNote = actionNote,
        adminToken = adminToken
    ).onSuccess { resolved ->
        val updated = serverComplaintsState.value.map { if (it.complaintId == resolved.complaintId) resolved else it }
        // The map above matches by complaintId, so if no entry matches the list stays the same,
        // and if several entries match they are all replaced.
        serverComplaintsState.value = updated
        adminActionBannerState.value = "Complaint ${resolved.complaintId} updated to ${resolved.status}!"
    }
}
