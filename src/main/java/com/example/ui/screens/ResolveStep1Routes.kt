/*
 * Fills in pickup and drop coordinates before moving the flow from step 1 to step 2. Each side
 * whose live GPS flag is false is forward-geocoded from its typed address fields. A side with a
 * verified fix keeps its current coordinates. After both sides are handled, the resolving flag is
 * cleared and the step is set to 2, whatever the geocoding returned.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.cloud.DeliveryProofAndGpsManager

internal suspend fun resolveStep1Routes(
    context: Context,
    pickupLiveGpsVerified: MutableState<Boolean>,
    pickupHouseFlat: MutableState<String>,
    pickupBuilding: MutableState<String>,
    pickupAddressText: MutableState<String>,
    pickupPinCode: MutableState<String>,
    pickupLat: MutableDoubleState,
    pickupLng: MutableDoubleState,
    dropLiveGpsVerified: MutableState<Boolean>,
    dropHouseFlat: MutableState<String>,
    dropBuilding: MutableState<String>,
    dropAddressText: MutableState<String>,
    dropPinCode: MutableState<String>,
    dropLat: MutableDoubleState,
    dropLng: MutableDoubleState,
    isResolvingStep1Route: MutableState<Boolean>,
    currentStep: MutableIntState
) {
    // Typed addresses are geocoded only where no live GPS fix was captured
    val pickupLiveGpsVal = pickupLiveGpsVerified.value
    if (!pickupLiveGpsVal) {
        // Blank fields are dropped before joining, so house "12", an empty building, street "MG
        // Road" and PIN "560001" give "12, MG Road, 560001".
        val pickupCombinedQuery = listOf(
            pickupHouseFlat.value, pickupBuilding.value, pickupAddressText.value, pickupPinCode.value
        ).filter { it.isNotBlank() }.joinToString(", ")
        val pickupCoordsHit = DeliveryProofAndGpsManager.forwardGeocodeAddress(context, pickupCombinedQuery)
        // A null geocode result leaves the previous pickup coordinates in place rather than
        // clearing them.
        if (pickupCoordsHit != null) {
            pickupLat.doubleValue = pickupCoordsHit.first
            pickupLng.doubleValue = pickupCoordsHit.second
        }
    }
    val dropLiveGpsVal = dropLiveGpsVerified.value
    if (!dropLiveGpsVal) {
        val dropCombinedQuery = listOf(
            dropHouseFlat.value, dropBuilding.value, dropAddressText.value, dropPinCode.value
        ).filter { it.isNotBlank() }.joinToString(", ")
        val dropCoordsHit = DeliveryProofAndGpsManager.forwardGeocodeAddress(context, dropCombinedQuery)
        if (dropCoordsHit != null) {
            dropLat.doubleValue = dropCoordsHit.first
            dropLng.doubleValue = dropCoordsHit.second
        }
    }
    // These run only after both lookups finish, so the step advances even when neither geocode
    // matched.
    isResolvingStep1Route.value = false
    currentStep.intValue = 2
}
