/*
 * Binds one rider to a KYC decision callback as a no-argument action that approves that rider.
 */
package com.example.ui.screens.admin

import com.example.data.model.RiderProfile

internal class RiderKycApproveAction(

    private val onKycDecision: (String, Boolean, String) -> Unit,

    private val rider: RiderProfile

) : () -> Unit {

    override fun invoke() {

        // Passes the rider's id, true and a fixed approval note.
        onKycDecision(rider.riderId, true, "Approved by Admin after Aadhaar & PAN verification")

    }

}
