/*
 * Binds one rider to a KYC decision callback as a no-argument action that rejects that rider.
 */
package com.example.ui.screens.admin

import com.example.data.model.RiderProfile

internal class RiderKycRejectAction(

    private val onKycDecision: (String, Boolean, String) -> Unit,

    private val rider: RiderProfile

) : () -> Unit {

    override fun invoke() {

        // Passes the rider's id, false and a fixed note asking for a re-upload.
        onKycDecision(rider.riderId, false, "Rejected by Admin: Re-upload clear Aadhaar/PAN")

    }

}
