/*
 * Puts a rider online: it records a possibly null selfie and a GPS string through the selfie
 * manager, then saves a rider list in which this rider is marked online and on active shift.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.RiderProfile
import com.example.data.model.RiderShiftStatus
import com.example.data.repository.SharedOrderRepository
import java.util.Locale

class RiderGoOnlineAction(
    private val context: Context,
    private val rider: RiderProfile,
    private val riders: List<RiderProfile>,
    private val repository: SharedOrderRepository,
    private val selfieBitmap: android.graphics.Bitmap? = null
) : () -> Unit {
    override fun invoke() {
        RiderLiveSelfieCallAndExcelManager.recordRiderLiveSelfieAndGoOnline(
            context = context,
            rider = rider,
            riderDisplayName = rider.name,
            capturedBitmap = selfieBitmap,
            gpsCoordinates = String.format(Locale.US, "%.4f, %.4f", rider.currentLat, rider.currentLng)
        )
        val goOnlineRider = rider.copy(
            isOnline = true,
            shiftStatus = RiderShiftStatus.ON_ACTIVE_SHIFT
        )
        // Matches by riderId; with no match, the list is saved unchanged.
        val updatedList = riders.map { r ->
            if (r.riderId == rider.riderId) goOnlineRider else r
        }
        AutomatedFairRiderAssignmentEngine.updateRepositoryRidersList(repository, updatedList)
    }
}
